/*
 * Final step of engine cleanup: notifies the reference's release listener with the engine, then
 * destroys it.
 */
package android.support.v7;

class EngineCleanupTask implements Runnable {
    final EngineCleanupListener listener;
    final JsEngine engine;

    EngineCleanupTask(EngineCleanupListener listener, JsEngine engine) {
        this.listener = listener;
        this.engine = engine;
    }

    @Override
    public void run() {
        // The listener is called before destroy, so it receives the engine while it is still live.
        this.listener.engineRef.releaseListener.onResult(this.engine);
        this.engine.destroy();
    }
}
