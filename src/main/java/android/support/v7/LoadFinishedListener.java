/*
 * Adapts the web view client's load-finished notification to a JsEngine.LoadCallback; it calls
 * onLoaded whatever the finished flag or the reporting web view.
 */
package android.support.v7;

class LoadFinishedListener implements AdWebViewClient.LoadListener {
    final WebViewJsEngine engine;
    final JsEngine.LoadCallback callback;

    LoadFinishedListener(WebViewJsEngine engine, JsEngine.LoadCallback callback) {
        this.engine = engine;
        this.callback = callback;
    }

    @Override
    public void onLoadFinished(AdWebView webView, boolean finished) {
        this.callback.onLoaded();
    }
}
