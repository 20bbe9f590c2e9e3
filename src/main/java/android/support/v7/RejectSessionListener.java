/*
 * Failure callback that acquireSession places on an EngineRef: when the engine reference fails, it
 * rejects the waiting Session.
 */
package android.support.v7;

class RejectSessionListener implements Promise.FailureCallback {
    final JsEngineManager.EngineRef engineRef;
    final JsEngineManager.Session session;

    RejectSessionListener(JsEngineManager.EngineRef engineRef, JsEngineManager.Session session) {
        this.engineRef = engineRef;
        this.session = session;
    }

    @Override
    public void onFailure() {
        AdLog.debug("Rejecting reference for JS Engine.");
        this.session.reject();
    }
}
