/*
 * Static helpers used by the helpdesk screens and entry point: startup checks (opening the local
 * database, required permissions), connectivity, window and action bar setup, the device's email
 * accounts, API level tests, and sending work to Dispatcher. Tickets and the account are requested
 * at once, while solution sync is registered with AlarmManager as a repeating PendingIntent.
 * fetchAccount relies on AppSettings.getAccount returning null until an account is saved, so
 * without force it fetches only when none is stored. checkConnection is the Activity form of
 * isNetworkAvailable.
 */
package com.ralrolor.mobihelp.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Patterns;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.db.MobihelpDatabase;
import com.ralrolor.mobihelp.exception.MobihelpException;
import com.ralrolor.mobihelp.service.dispatcher.Dispatcher;
import com.ralrolor.mobihelp.service.model.InitRequest;
import com.ralrolor.mobihelp.service.model.TicketRequest;
import com.ralrolor.mobihelp.service.request.SyncRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the helpdesk screens, receiver and entry point.
 */
public class MobihelpUtils {

	/** Opens the local store, so its tables exist before the first request. */
	public static void initialize(Context context) {
		MobihelpDatabase.get(context).getWritableDatabase();
	}

	public static void validateEnvironment(Context context) throws MobihelpException {
		// The two permissions are checked in order, and the first missing one is named in the
		// exception, so a caller learns of only one at a time.
		for (String permission : new String[] { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE" }) {
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				throw new MobihelpException("Mobihelp needs the permission " + permission);
			}
		}
	}

	public static boolean isNetworkAvailable(Context context, boolean showMessage) {
		// getActiveNetworkInfo returns null when there is no default network, hence the null check
		// before isConnected; a network that is still connecting counts as unavailable.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		boolean available = info != null && info.isConnected();
		// The toast appears only when the network is unavailable and the caller asked for it, so
		// background callers can pass false and stay silent.
		if (!available && showMessage) {
			Toast.makeText(context, R.string.mobihelp_message_no_connection, Toast.LENGTH_SHORT).show();
		}
		return available;
	}

	public static boolean checkConnection(Activity activity, boolean showMessage) {
		return isNetworkAvailable(activity, showMessage);
	}

	public static void showAppDisabledMessage(Activity activity) {
		Toast.makeText(activity, R.string.mobihelp_message_app_disabled, Toast.LENGTH_LONG).show();
	}

	public static void setupActionBar(ActionBarActivity activity) {
		// A title of 0 means none, so the two-argument form leaves the activity's current title
		// alone.
		setupActionBar(activity, 0);
	}

	public static void setupActionBar(ActionBarActivity activity, int titleRes) {
		ActionBar actionBar = activity.getSupportActionBar();
		// getSupportActionBar is null under a theme without an action bar, and then nothing is
		// changed.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (titleRes != 0) {
				actionBar.setTitle(titleRes);
			}
		}
	}

	public static void setupWindow(Activity activity) {
		// ADJUST_RESIZE shrinks the window while the soft keyboard is open, so the input fields
		// stay in view.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	public static void setActivityTitle(Activity activity, int titleRes) {
		activity.setTitle(titleRes);
	}

	public static void hideKeyboard(Context context, IBinder windowToken) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, 0);
	}

	/** The email addresses among the device's accounts, offered in the feedback form. */
	public static List<String> getAccountEmails(Context context) {
		// contains drops repeats, so an address held by two account types appears once, in the
		// order AccountManager returns the accounts.
		List<String> emails = new ArrayList<String>();
		try {
			// Without the accounts permission this can throw SecurityException; the exception is
			// caught and whatever was gathered so far is returned, which may be an empty list.
			for (Account account : AccountManager.get(context).getAccounts()) {
				if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name)) {
					emails.add(account.name);
				}
			}
		} catch (SecurityException e) {
		}
		return emails;
	}

	public static boolean isJellyBeanOrAbove() {
		// JELLY_BEAN is API level 16.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean supportsWebViewOnPause() {
		// HONEYCOMB is API level 11.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean supportsLegacyWebViewPause() {
		// The exact complement of supportsWebViewOnPause: true only below API level 11.
		return !supportsWebViewOnPause();
	}

	/** Opens the support page the account names, when the helpdesk hands support to one. */
	public static void openExternalSupport(Activity activity) {
		String url = new AppSettings(activity).getExternalSupportUrl();
		// The URL is empty when the stored account has no external_support_url or no account is
		// stored, because account() then falls back to an empty JSONObject and optString returns
		// ""; nothing is opened in that case.
		if (!url.isEmpty()) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	public static void startTicketSync(Context context) {
		Dispatcher.dispatch(context, new TicketRequest());
	}

	/** Fetches the account again with the saved configuration (force: also when one is stored). */
	public static void fetchAccount(Activity activity, boolean force) {
		// getAccount is null only until an account is saved, and setConfig removes it when the
		// server or key changes, so the next unforced call fetches again.
		if (force || new AppSettings(activity).getAccount() == null) {
			Dispatcher.dispatch(activity, new InitRequest());
		}
	}

	/** Syncs the solutions every interval ms from now on (a non-forced sync). */
	public static void scheduleSolutionSync(Context context, long interval) {
		// Request code 0 with FLAG_UPDATE_CURRENT maps repeated calls to one PendingIntent when
		// Dispatcher.intent builds an equal Intent, so a new call replaces the earlier alarm
		// instead of adding one. Example: an interval of 3600000 puts the first sync an hour from
		// now and then about hourly; ELAPSED_REALTIME does not wake the device, so a sync that
		// falls due while it sleeps waits until it wakes.
		PendingIntent operation = PendingIntent.getService(context, 0, Dispatcher.intent(context, new SyncRequest()), PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + interval, interval, operation);
	}
}
