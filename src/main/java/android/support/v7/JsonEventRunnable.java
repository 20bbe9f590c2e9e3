/*
 * Runnable that dispatches a JSON event to the engine's web view; WebViewJsEngine.emitJson runs it
 * through runOnUiThread.
 */
package android.support.v7;

import org.json.JSONObject;

class JsonEventRunnable implements Runnable {
    final WebViewJsEngine engine;
    final String event;
    final JSONObject json;

    JsonEventRunnable(WebViewJsEngine engine, String event, JSONObject json) {
        this.engine = engine;
        this.event = event;
        this.json = json;
    }

    @Override
    public void run() {
        this.engine.webView.dispatchJsonEvent(this.event, this.json);
    }
}
