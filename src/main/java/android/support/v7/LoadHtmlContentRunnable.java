/*
 * Runnable that loads the given HTML string into the engine's web view as UTF-8 text/html data;
 * loadHtml uses it.
 */
package android.support.v7;

class LoadHtmlContentRunnable implements Runnable {
    final WebViewJsEngine engine;
    final String html;

    LoadHtmlContentRunnable(WebViewJsEngine engine, String html) {
        this.engine = engine;
        this.html = html;
    }

    @Override
    public void run() {
        this.engine.webView.loadData(this.html, "text/html", "UTF-8");
    }
}
