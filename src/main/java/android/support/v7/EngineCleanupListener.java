/*
 * Once an engine reference's promise succeeds, hands an EngineCleanupTask for that engine to
 * aw.e().a; that task reports the release and then destroys the engine.
 */
package android.support.v7;

class EngineCleanupListener implements Promise.SuccessCallback<JsEngine> {
    final JsEngineManager.EngineRef engineRef;

    EngineCleanupListener(JsEngineManager.EngineRef engineRef) {
        this.engineRef = engineRef;
    }

    @Override
    public void onSuccess(JsEngine engine) {
        com.google.android.gms.ads.internal.aw.e().a(new EngineCleanupTask(this, engine));
    }
}
