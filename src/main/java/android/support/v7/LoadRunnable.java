/*
 * Runnable that builds an engine through JsEngineFactory.createEngine and then loads the stored
 * URL into it. The factory, context, version info, pending engine and config go to createEngine
 * unchanged. Only the URL is used after the engine is built.
 */
package android.support.v7;

import android.content.Context;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;

class LoadRunnable implements Runnable {
    final JsEngineFactory factory;
    final Context context;
    final VersionInfoParcel versionInfo;
    final JsEngineFactory.PendingEngine pendingEngine;
    final EngineConfig config;
    final String url;

    LoadRunnable(JsEngineFactory factory, Context context, VersionInfoParcel versionInfo, JsEngineFactory.PendingEngine pendingEngine, EngineConfig config, String url) {
        this.factory = factory;
        this.context = context;
        this.versionInfo = versionInfo;
        this.pendingEngine = pendingEngine;
        this.config = config;
        this.url = url;
    }

    @Override
    public void run() {
        JsEngineFactory.createEngine(this.factory, this.context, this.versionInfo, this.pendingEngine, this.config).loadUrl(this.url);
    }
}
