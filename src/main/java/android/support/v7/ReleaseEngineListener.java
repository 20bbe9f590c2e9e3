/*
 * When a released session had resolved, returns its count to the EngineRef, which may then destroy
 * the engine.
 */
package android.support.v7;

class ReleaseEngineListener implements Promise.SuccessCallback<JsSession> {
    final JsEngineManager.Session session;

    ReleaseEngineListener(JsEngineManager.Session session) {
        this.session = session;
    }

    @Override
    public void onSuccess(JsSession jsSession) {
        AdLog.debug("Releasing engine reference.");
        this.session.engineRef.releaseReference();
    }
}
