package com.mivavan.diary.view;

import android.app.Activity;
import android.content.Context;

/**
 * Lets the host choose which Context inflates views, instead of the calling activity.
 */
public interface EnvironmentDelegate {
	/**
	 * Return the context that should be used for inflating views
	 * @param callerActivity The activity that asks for the context
	 */
	public abstract Context getContextForInflater(Activity callerActivity);

}
