/*
 * Success callback that acquireSession places on an EngineRef: once the engine is ready, it
 * creates a session on the engine and resolves the waiting Session with it.
 */
package android.support.v7;

class NewSessionListener implements Promise.SuccessCallback<JsEngine> {
    final JsEngineManager.EngineRef engineRef;
    final JsEngineManager.Session session;

    NewSessionListener(JsEngineManager.EngineRef engineRef, JsEngineManager.Session session) {
        this.engineRef = engineRef;
        this.session = session;
    }

    @Override
    public void onSuccess(JsEngine engine) {
        AdLog.debug("Getting a new session for JS Engine.");
        this.session.resolve(engine.createSession());
    }
}
