/*
 * Handles a failed engine load. Under the manager's lock it sets state to 1 and releases the
 * reference's root, so the engine is destroyed once its sessions are released.
 */
package android.support.v7;

class EngineLoadFailureListener implements Promise.FailureCallback {
    final JsEngineManager manager;
    final JsEngineManager.EngineRef engineRef;

    EngineLoadFailureListener(JsEngineManager manager, JsEngineManager.EngineRef engineRef) {
        this.manager = manager;
        this.engineRef = engineRef;
    }

    @Override
    public void onFailure() {
        synchronized (this.manager.lock) {
            this.manager.state = 1;
            AdLog.debug("Failed loading new engine. Marking new engine destroyable.");
            this.engineRef.releaseRoot();
        }
    }
}
