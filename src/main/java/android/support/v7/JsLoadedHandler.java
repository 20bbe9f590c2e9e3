/*
 * Handles the /jsLoaded event from a loading engine. Under the manager lock, and only while the
 * reference's status is neither -1 nor 1, it sets state 0, notifies the loaded listener, resolves
 * the reference and makes it current. Resolving also fires the swap listener attached in
 * loadNewEngine.
 */
package android.support.v7;

import java.util.Map;

class JsLoadedHandler implements JsEventHandler {
    final EngineLoadTask task;
    final JsEngine engine;

    JsLoadedHandler(EngineLoadTask task, JsEngine engine) {
        this.task = task;
        this.engine = engine;
    }

    @Override
    public void handle(AdWebView webView, Map<String, String> params) {
        synchronized (this.task.manager.lock) {
            if (this.task.engineRef.getStatus() != -1 && this.task.engineRef.getStatus() != 1) {
                this.task.manager.state = 0;
                this.task.manager.loadedListener.onResult(this.engine);
                this.task.engineRef.resolve(this.engine);
                this.task.manager.currentEngine = this.task.engineRef;
                AdLog.debug("Successfully loaded JS Engine.");
            }
        }
    }
}
