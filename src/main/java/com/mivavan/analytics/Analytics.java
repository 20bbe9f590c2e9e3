/*
 * Static entry points that forward analytics calls to the application when it is an AnalyticApp,
 * and silently drop them otherwise.
 */
package com.mivavan.analytics;

import android.app.Activity;
import android.app.Application;

public class Analytics {

	public static void sendEvent(Application app, String category,
                                 String action, String label) {
		if (app instanceof AnalyticApp) {
			((AnalyticApp) app).sendEvent(category, action, label);
		}
	}

	public static void sendException(Application app, String description,
                                     boolean bFatal) {
		if (app instanceof AnalyticApp) {
			((AnalyticApp) app).sendException(description, bFatal);
		}
	}

	/**
	 * The activity itself is passed as the screen object; a null activity throws before the type
	 * check.
	 */
	public static void sendScreen(Activity activity) {
		Application application = activity.getApplication();
		if (application instanceof AnalyticApp) {
			((AnalyticApp) application).sendScreen(activity);
		}
	}

}
