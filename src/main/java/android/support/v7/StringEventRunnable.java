/*
 * Runnable that dispatches a named string event to the engine's web view; emit runs it through
 * runOnUiThread.
 */
package android.support.v7;

class StringEventRunnable implements Runnable {
    final WebViewJsEngine engine;
    final String event;
    final String message;

    StringEventRunnable(WebViewJsEngine engine, String event, String message) {
        this.engine = engine;
        this.event = event;
        this.message = message;
    }

    @Override
    public void run() {
        this.engine.webView.dispatchEvent(this.event, this.message);
    }
}
