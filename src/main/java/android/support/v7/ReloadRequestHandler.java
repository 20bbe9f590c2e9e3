/*
 * Handles a /requestReload event from an engine. Under the manager lock, if the state is 0 it sets
 * state 2 and starts a new engine with the same config; otherwise the request is only logged.
 * Either way the handler then unregisters itself, so it acts only once per engine.
 */
package android.support.v7;

import java.util.Map;

class ReloadRequestHandler implements JsEventHandler {
    final EngineLoadTask task;
    final JsEngine engine;
    final ValueHolder handlerHolder;

    ReloadRequestHandler(EngineLoadTask task, JsEngine engine, ValueHolder handlerHolder) {
        this.task = task;
        this.engine = engine;
        this.handlerHolder = handlerHolder;
    }

    @Override
    public void handle(AdWebView webView, Map<String, String> params) {
        synchronized (this.task.manager.lock) {
            AdLog.info("JS Engine is requesting an update");
            if (this.task.manager.state == 0) {
                AdLog.info("Starting reload.");
                this.task.manager.state = 2;
                this.task.manager.loadNewEngine(this.task.config);
            }
            // Uses the holder filled by EngineLoadTask to pass this handler's own instance to
            // removeEventHandler.
            this.engine.removeEventHandler("/requestReload", (JsEventHandler) this.handlerHolder.get());
        }
    }
}
