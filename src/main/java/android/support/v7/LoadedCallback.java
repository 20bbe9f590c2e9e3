/*
 * When the engine page finishes loading, schedules LoadTimeoutTask after loadedMessageTimeout, so
 * a missing /jsLoaded event leads to rejection.
 */
package android.support.v7;

class LoadedCallback implements JsEngine.LoadCallback {
    final EngineLoadTask task;
    final JsEngine engine;

    LoadedCallback(EngineLoadTask task, JsEngine engine) {
        this.task = task;
        this.engine = engine;
    }

    @Override
    public void onLoaded() {
        UiThread.handler.postDelayed(new LoadTimeoutTask(this), JsEngineManager.Timeouts.loadedMessageTimeout);
    }
}
