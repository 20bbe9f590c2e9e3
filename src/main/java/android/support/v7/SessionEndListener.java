/*
 * When a resolved Session is released, closes its JsSession; for a TrackingSession this removes
 * every handler the session registered.
 */
package android.support.v7;

class SessionEndListener implements Promise.SuccessCallback<JsSession> {
    final JsEngineManager.Session session;

    SessionEndListener(JsEngineManager.Session session) {
        this.session = session;
    }

    @Override
    public void onSuccess(JsSession jsSession) {
        AdLog.debug("Ending javascript session.");
        ((ManagedJsSession) jsSession).close();
    }
}
