/*
 * Creates a new engine for a JsEngineManager and starts loading the manager's source into it. It
 * wires a load callback, a /jsLoaded handler that settles the reference, and a one-shot
 * /requestReload handler. It then picks how to load the source and schedules a reload timeout that
 * rejects a load that never completes.
 */
package android.support.v7;

class EngineLoadTask implements Runnable {
    final JsEngineManager manager;
    final EngineConfig config;
    final JsEngineManager.EngineRef engineRef;

    EngineLoadTask(JsEngineManager manager, EngineConfig config, JsEngineManager.EngineRef engineRef) {
        this.manager = manager;
        this.config = config;
        this.engineRef = engineRef;
    }

    @Override
    public void run() {
        JsEngine engine = this.manager.newEngine(this.manager.context, this.manager.versionInfo, this.config);
        engine.setLoadCallback(new LoadedCallback(this, engine));
        engine.addEventHandler("/jsLoaded", new JsLoadedHandler(this, engine));
        // The reload handler needs its own instance in order to unregister itself, so it is built
        // with an empty holder that is filled right after construction.
        ValueHolder reloadHandlerHolder = new ValueHolder<>();
        ReloadRequestHandler reloadHandler = new ReloadRequestHandler(this, engine, reloadHandlerHolder);
        reloadHandlerHolder.set(reloadHandler);
        engine.addEventHandler("/requestReload", reloadHandler);
        if (this.manager.source.endsWith(".js")) {
            engine.loadScript(this.manager.source);
        } else if (this.manager.source.startsWith("<html>")) {
            engine.loadHtml(this.manager.source);
        } else {
            engine.loadUrl(this.manager.source);
        }
        // If the reference's status is still neither -1 nor 1 after engineLoadTimeout,
        // ReloadTimeoutTask rejects it and destroys this engine.
        UiThread.handler.postDelayed(new ReloadTimeoutTask(this, engine), JsEngineManager.Timeouts.engineLoadTimeout);
    }
}
