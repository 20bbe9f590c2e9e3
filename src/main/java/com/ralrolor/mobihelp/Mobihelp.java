/*
 * Static entry points for the help library. init validates a MobihelpConfig, loads app settings,
 * counts a launch and may prompt for a rating, checks the environment, dispatches an InitRequest
 * and keeps the Session. The rate check and showAppRateDialog share the static preferences field,
 * which init replaces with a fresh AppSettings on each call. showFeedback and showSupport each
 * start one library screen from any context.
 */
package com.ralrolor.mobihelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.activity.SolutionArticleListActivity;
import com.ralrolor.mobihelp.util.AppSettings;
import com.ralrolor.mobihelp.util.MobihelpUtils;
import com.ralrolor.mobihelp.util.Session;
import com.ralrolor.mobihelp.exception.MobihelpException;
import com.ralrolor.mobihelp.service.dispatcher.Dispatcher;
import com.ralrolor.mobihelp.service.model.InitRequest;

public class Mobihelp {
	
	/**
	 * Set at the end of init; stays null until init has run.
	 */
	private static Session session;
	private static AppSettings preferences;
	
	/**
	 * Counts one launch, then prompts when the interval is positive and the count is a multiple of
	 * it, unless the app is already rated. With an interval of 5, counts 5, 10 and 15 prompt. With
	 * 0 it never prompts, and the guard also keeps the modulo from dividing by zero.
	 */
	private static void maybeShowAppRateDialog(Context context) {
		// Creates settings lazily when called before init has assigned them.
		if(preferences == null) {
			preferences = new AppSettings(context);
		}
		preferences.incrementLaunchCount();
		if(preferences.getRatePromptInterval() > 0 && preferences.getLaunchCount() % preferences.getRatePromptInterval() == 0) {
			if(!preferences.isAppRated()) {
				showAppRateDialog(context);
			}
		}
	}
	
	private static void validateConfig(Context context, MobihelpConfig config) {
		if(config == null) {
			throw new IllegalArgumentException("Mobihelp.init() requires a valid MobihelpConfig instance");
		}
		
		if(config.getDomain() == null || config.getDomain().isEmpty()) {
			throw new IllegalArgumentException("Mobihelp.init() requires a valid MobihelpConfig instance (Domain information is missing !)");
		}
		
		if(config.getAppId() == null || config.getAppId().isEmpty()) {
			throw new IllegalArgumentException("Mobihelp.init() requires a valid MobihelpConfig instance (AppId is missing !)");
		}
		
		if(config.getAppSecret() == null || config.getAppSecret().isEmpty()) {
			throw new IllegalArgumentException("Mobihelp.init() requires a valid MobihelpConfig instance (AppSecret is missing !)");
		}
		
		if(!config.getDomain().startsWith("http://") && !config.getDomain().startsWith("https://")) {
			Toast.makeText(context, "Warning ! Domain name in the Mobihelp config is missing protocol information", Toast.LENGTH_LONG).show();
		}
	}
	
	public static final void init(Context context, MobihelpConfig config) {
		if(context == null) {
			throw new IllegalArgumentException("Mobihelp.init() requires a valid context");
		}
		
		validateConfig(context, config);
		
		// Assigned before the rate check so the launch is counted on the settings for this
		// context.
		preferences = new AppSettings(context);
		
		// Rate tracking
		maybeShowAppRateDialog(context);
		
		MobihelpUtils.initialize(context);
		
		// Show the setup problem as a toast
		try {
			// A failure here is shown as a toast and not rethrown, so init still dispatches the
			// InitRequest.
			MobihelpUtils.validateEnvironment(context);
		} catch (MobihelpException e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		// Initialize the services
		InitRequest request = new InitRequest(config);
		Dispatcher.dispatch(context, request);

		session = Session.getInstance(context);
		
	}
	
	public static void showAppRateDialog(Context context) {
		if(context == null) {
			throw new IllegalArgumentException("showAppRater() requires a valid context");
		}
		
		// The dialog is built only for an Activity context; any other context only logs a warning.
		if(!(context instanceof Activity)) {
			Log.w("MOBIHELP_WARNING", "Mobihelp.init() was invoked with a non Activity Context");
		} else {
			// One listener serves both the rate and feedback buttons. The not-now button has no
			// listener, so it only closes the dialog.
			RatingDialogListener rateListener = new RatingDialogListener(context);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle(R.string.mobihelp_rating_dialog_title)
			.setMessage(R.string.mobihelp_rating_dialog_text)
			.setPositiveButton(R.string.mobihelp_rating_dialog_rate_button, rateListener)
			.setNeutralButton(R.string.mobihelp_rating_dialog_feedback_button, rateListener)
			.setNegativeButton(R.string.mobihelp_rating_dialog_not_now_button, null).create().show();
		}
	}
	
	public static final void showFeedback(Context context) {
		if(context == null) {
			throw new IllegalArgumentException("showFeedback() requires a valid context");
		}
		
		Intent intent = new Intent(context, FeedbackActivity.class);
		// FeedbackActivity checks only that this extra is present. It then uses the feedback-only
		// title and finishes after a successful send.
		intent.putExtra("DIRECT_FEEDBACK_ONLY", true);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if(!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		context.startActivity(intent);
	}
	
	public static final void showSupport(Context context) {
		if(context == null) {
			throw new IllegalArgumentException("showSupport() requires a valid context");
		}
		
		Intent intent = new Intent(context, SolutionArticleListActivity.class);
		if(!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		context.startActivity(intent);
	}
}
