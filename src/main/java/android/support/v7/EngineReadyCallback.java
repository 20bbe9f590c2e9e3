/*
 * Load callback for a pending engine from JsEngineFactory: when loading finishes, it resolves the
 * pending promise with the engine stored in its value field.
 */
package android.support.v7;

class EngineReadyCallback implements JsEngine.LoadCallback {
    final JsEngineFactory factory;
    final JsEngineFactory.PendingEngine pendingEngine;

    EngineReadyCallback(JsEngineFactory factory, JsEngineFactory.PendingEngine pendingEngine) {
        this.factory = factory;
        this.pendingEngine = pendingEngine;
    }

    @Override
    public void onLoaded() {
        this.pendingEngine.resolve((JsEngine) this.pendingEngine.value);
    }
}
