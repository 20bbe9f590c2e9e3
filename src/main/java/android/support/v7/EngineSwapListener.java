/*
 * Runs when a newly loaded engine reference resolves. Under the manager lock it marks the state
 * loaded (0) and releases the root of any other current engine, which is then destroyed once its
 * sessions finish. It then makes the new reference current.
 */
package android.support.v7;

class EngineSwapListener implements Promise.SuccessCallback<JsEngine> {
    final JsEngineManager manager;
    final JsEngineManager.EngineRef engineRef;

    EngineSwapListener(JsEngineManager manager, JsEngineManager.EngineRef engineRef) {
        this.manager = manager;
        this.engineRef = engineRef;
    }

    @Override
    public void onSuccess(JsEngine engine) {
        synchronized (this.manager.lock) {
            this.manager.state = 0;
            // Release is skipped when nothing is current or the current reference is this one
            // (e.g. the first load, or after JsLoadedHandler already set it), so a reference never
            // releases its own root.
            if (!(this.manager.currentEngine == null || this.engineRef == this.manager.currentEngine)) {
                AdLog.debug("New JS engine is loaded, marking previous one as destroyable.");
                this.manager.currentEngine.releaseRoot();
            }
            this.manager.currentEngine = this.engineRef;
        }
    }
}
