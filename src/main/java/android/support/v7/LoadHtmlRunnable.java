/*
 * Runnable that loads a generated page into the engine's web view as UTF-8 text/html data;
 * loadScript uses it.
 */
package android.support.v7;

class LoadHtmlRunnable implements Runnable {
    final WebViewJsEngine engine;
    final String html;

    LoadHtmlRunnable(WebViewJsEngine engine, String html) {
        this.engine = engine;
        this.html = html;
    }

    @Override
    public void run() {
        this.engine.webView.loadData(this.html, "text/html", "UTF-8");
    }
}
