/*
 * Runnable that loads the stored URL into the engine's web view; loadUrl runs it through
 * runOnUiThread.
 */
package android.support.v7;

class LoadUrlRunnable implements Runnable {
    final WebViewJsEngine engine;
    final String url;

    LoadUrlRunnable(WebViewJsEngine engine, String url) {
        this.engine = engine;
        this.url = url;
    }

    @Override
    public void run() {
        this.engine.webView.loadUrl(this.url);
    }
}
