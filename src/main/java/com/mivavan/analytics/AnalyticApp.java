/*
 * Application that picks an analytics backend at start-up and forwards screen, event and exception
 * reports to it. onCreate loads AnalyticProxyImpl by reflection and falls back to the do-nothing
 * DummyAnalytic when loading fails. It installs the result through setAnalyticProxy into the
 * static mProxy that the send methods use. The send methods must not run before onCreate, since
 * mProxy is null until then.
 */
package com.mivavan.analytics;

import android.app.Application;
import android.os.Build;

public class AnalyticApp extends Application {

	/**
	 * Each flag is fixed when the class loads and is true when the device API level is at least
	 * the named one.
	 */
	public static final boolean API10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	public static final boolean API11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    public static final boolean API14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	public static final boolean API16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	public static final boolean API17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	public static final boolean API18 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	public static final boolean API19 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	public static final boolean API21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	public static final boolean API23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

	static AnalyticProxy mProxy;

	class DummyAnalytic implements AnalyticProxy {

		@Override
		public void sendEvent(String category, String action, String label) {

		}

		@Override
		public void sendException(String desc, boolean bFatal) {

		}

		@Override
		public void sendScreen(Object object) {

		}

		@Override
		public void setApplication(Application context) {

		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		AnalyticProxy analytic = null;
		try {
			// Any Throwable, such as a missing class, a failed cast or an instantiation error,
			// selects DummyAnalytic, so mProxy is set whenever onCreate completes.
			analytic = (AnalyticProxy) Class
					.forName("com.mivavan.analytics.AnalyticProxyImpl")
					.newInstance();
		} catch (Throwable e) {
			analytic = new DummyAnalytic();
		}
		setAnalyticProxy(analytic);

		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}

	}

	public void sendEvent(String category, String action, String label) {
		mProxy.sendEvent(category, action, label);
	}

	public void sendException(String desc, boolean bFatal) {
		mProxy.sendException(desc, bFatal);
	}

	public void sendScreen(Object object) {
		mProxy.sendScreen(object);
	}

	public void setAnalyticProxy(AnalyticProxy analytic) {
		if (analytic != null) {
			analytic.setApplication(this);
			mProxy = analytic;
		}
	}
}
