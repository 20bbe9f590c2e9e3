/*
 * Wraps an optional ad helper loaded by class name into one static AdmobHelperInf. setup creates
 * it lazily and passes it the activity, the container and the ad id string resource. destroy,
 * pause and resume forward to it only once it exists. Every Throwable is swallowed.
 */
package org.dalritro.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.mivavan.about.R;

public class AdUtil {
	private static AdmobHelperInf helper = null;

	public static void destroy() {
		try {
			if (helper != null) {
				helper.onDestroy();
			}
		} catch (Throwable e) {
		}
	}

	private static void init() {
		try {
			if (helper == null) {
				// When this class is absent, the exception is swallowed and helper stays null.
				// Every later call then does nothing until setup retries init.
				Class<?> sdk = Class.forName("com.mivavan.ad.AdmobHelper");
				helper = (AdmobHelperInf) sdk.newInstance();
			}
		} catch (IllegalAccessException | InstantiationException | ClassNotFoundException exception) {
		} catch (Throwable e) {
		}
	}

	public static void pause() {
		try {
			if (helper != null) {
				helper.onPause();
			}
		} catch (Throwable e) {
		}
	}

	public static void resume() {
		try {
			if (helper != null) {
				helper.onResume();
			}
		} catch (Throwable e) {
		}
	}

	public static void setup(final Activity activity, int id) {
		setup(activity, (ViewGroup)activity.findViewById(id), true);
	}

	public static void setup(final Activity activity, final ViewGroup container, final boolean resumePause) {
		try {
			if (helper == null) {
				init();
			}
			if (helper != null) {
				String idAd = activity.getString(R.string.ad_id);
				helper.setup(activity, container, idAd, resumePause);
			}
		} catch (Throwable e) {
		}
	}

}
