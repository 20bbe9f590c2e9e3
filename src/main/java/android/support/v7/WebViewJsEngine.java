/*
 * Implements JsEngine on top of an AdWebView that is set not to draw. Loading and event emission
 * go through runOnUiThread, which either runs the work at once or posts it to UiThread.handler,
 * depending on ai.a().b(). Handler registration, JSON sending and destroy call the web view
 * directly. createSession wraps this engine in a TrackingSession, so the handlers a session adds
 * are removed when it closes.
 */
package android.support.v7;

import android.content.Context;

import com.google.android.gms.ads.internal.client.AdSizeParcel;
import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;

import org.json.JSONObject;

@AdsComponent
public class WebViewJsEngine implements JsEngine {
    final AdWebView webView;

    public WebViewJsEngine(Context context, VersionInfoParcel versionInfoParcel, EngineConfig config) {
        this.webView = com.google.android.gms.ads.internal.aw.f().a(context, new AdSizeParcel(), false, false, config, versionInfoParcel);
        // Marks the view as not drawing itself; this class never displays its content.
        this.webView.getView().setWillNotDraw(true);
    }

    private void runOnUiThread(Runnable runnable) {
        // Runs the work inline when ai.a().b() returns true; otherwise posts it to
        // UiThread.handler to run later.
        if (com.google.android.gms.ads.internal.client.ai.a().b()) {
            runnable.run();
        } else {
            UiThread.handler.post(runnable);
        }
    }

    @Override
    public void destroy() {
        this.webView.destroy();
    }

    @Override
    public void setLoadCallback(JsEngine.LoadCallback callback) {
        this.webView.getAdClient().setLoadListener(new LoadFinishedListener(this, callback));
    }

    @Override
    public void loadScript(String scriptUrl) {
        // Wraps the script URL in a minimal page whose head loads it; e.g. "a.js" yields a page
        // containing <script src="a.js"></script>.
        String format = String.format("<!DOCTYPE html><html><head><script src=\"%s\"></script></head><body></body></html>", new Object[]{scriptUrl});
        runOnUiThread(new LoadHtmlRunnable(this, format));
    }

    @Override
    public void addEventHandler(String event, JsEventHandler handler) {
        this.webView.getAdClient().addEventHandler(event, handler);
    }

    @Override
    public void emit(String event, String message) {
        runOnUiThread(new StringEventRunnable(this, event, message));
    }

    @Override
    public void emitJson(String event, JSONObject json) {
        runOnUiThread(new JsonEventRunnable(this, event, json));
    }

    @Override
    public void configure(com.google.android.gms.ads.internal.client.a adListener, com.google.android.gms.ads.internal.overlay.p overlayListener,
            AppEventListener appEventListener, com.google.android.gms.ads.internal.overlay.aa overlayCallback, boolean flag,
            ActionHandler actionHandler, OpenHandler openHandler, com.google.android.gms.ads.internal.n adHandler, ClickHandler clickHandler) {
        // Passes the caller's handlers through except adHandler, which is replaced by a new n
        // built from the web view's context and false; a null final argument is added.
        this.webView.getAdClient().configure(adListener, overlayListener, appEventListener, overlayCallback, flag, actionHandler, openHandler, new com.google.android.gms.ads.internal.n(this.webView.getContext(), false), clickHandler, null);
    }

    @Override
    public void loadUrl(String url) {
        runOnUiThread(new LoadUrlRunnable(this, url));
    }

    @Override
    public void removeEventHandler(String event, JsEventHandler handler) {
        this.webView.getAdClient().removeEventHandler(event, handler);
    }

    @Override
    public void sendJson(String event, JSONObject json) {
        // Unlike emit and emitJson, this sends directly without going through runOnUiThread.
        this.webView.sendJsonMessage(event, json);
    }

    @Override
    public ManagedJsSession createSession() {
        return new TrackingSession(this);
    }

    @Override
    public void loadHtml(String html) {
        runOnUiThread(new LoadHtmlContentRunnable(this, html));
    }
}
