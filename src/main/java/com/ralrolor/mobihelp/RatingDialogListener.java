/*
 * Handles the rate prompt's buttons: positive marks the app as rated and then opens its store
 * page, neutral opens the feedback form, and any other button does nothing.
 */
package com.ralrolor.mobihelp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralrolor.mobihelp.util.AppSettings;

/**
 * Rate prompt buttons: "rate" opens the store page of the app and stops further prompts,
 * "feedback" opens the feedback form.
 */
public class RatingDialogListener implements DialogInterface.OnClickListener {

	private final Context context;

	public RatingDialogListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Marked as rated before the store opens, so the prompt counts as answered even if no
			// store page can be shown.
			new AppSettings(context).setAppRated();
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
			} catch (ActivityNotFoundException e) {
				// Used when no app handles the market scheme; the same package name goes into the
				// web store address.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
			}
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			Mobihelp.showFeedback(context);
		}
	}
}
