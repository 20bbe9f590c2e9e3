package com.mivavan.analytics;

import android.app.Application;

/**
 * Analytics backend contract; setApplication is called before the proxy is stored for use.
 */
public interface AnalyticProxy {

	public void setApplication(Application context);

	public void sendScreen(Object object);

	public void sendEvent(String category, String action, String label);

	public void sendException(String desc, boolean bFatal);
}
