/*
 * When a released session had been rejected, this still returns its count to the EngineRef, so the
 * engine can be destroyed.
 */
package android.support.v7;

class ReleaseEngineFailureListener implements Promise.FailureCallback {
    final JsEngineManager.Session session;

    ReleaseEngineFailureListener(JsEngineManager.Session session) {
        this.session = session;
    }

    @Override
    public void onFailure() {
        this.session.engineRef.releaseReference();
    }
}
