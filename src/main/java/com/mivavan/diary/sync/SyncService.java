package com.mivavan.diary.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.mivavan.diary.core.util.AppUtil;
import com.mivavan.diary.service.ReminderReceiver;
import com.mivavan.diary.core.Config;

public class SyncService extends Service {
	// Storage for an instance of the sync adapter
	private static SyncAdapter sSyncAdapter = null;
	// Object to use as a thread-safe lock
	private static final Object sSyncAdapterLock = new Object();

	public static void requestAutoSync(Context context) {
		// The account name comes from the app name string, so changing that string makes a
		// different account on the next call.
		Account account = new Account(context.getString(R.string.app_name), "com.betterdiary");
		// addAccountExplicitly returns false when the account already exists, so sync settings are
		// only set the first time; a sync is still requested every call.
		if (((AccountManager) context.getSystemService(ACCOUNT_SERVICE)).addAccountExplicitly(account, null, null)) {
			ContentResolver.setIsSyncable(account, "com.betterdiary.provider", 1);
			ContentResolver.setSyncAutomatically(account, "com.betterdiary.provider", true);
		}
		final Bundle bundle = new Bundle();
		// Marking the request manual makes the framework run it now instead of waiting for its own
		// schedule.
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		ContentResolver.requestSync(account, "com.betterdiary.provider", bundle);
	}

	/**
	 * Tự động sync sau 2^n phút
	 */
	public static void requestNextSync(DiaryApplication context) {
		if (AppUtil.checkInternetConnection(context)) {
			// The delay doubles with each network failure: 0 failures gives 60000 ms, 3 failures
			// gives 480000 ms. A very large count makes the product overflow the long.
			ReminderReceiver.startAlarmRequestAutoSync(context, 60000L * (long) Math.pow(2, context.getNetworkFailCount()));
		} else {
			// With no connection the sync is still requested for a logged-in user; the framework
			// holds it until the network returns.
			if (Config.get(context).isLogin()) {
				requestAutoSync(context);
			}
		}
	}

	/**
	 * Relies on onCreate having run first; if the adapter were null here this would throw.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		/**
		 * The SyncAdapter bind to the system using the IBinder it gets from the SyncAdapter in the onBind method.
		 */
		return sSyncAdapter.getSyncAdapterBinder();
	}

	@Override
	public void onCreate() {
		/*
		 * Create the sync adapter as a singleton.
		 */
		synchronized (sSyncAdapterLock) {
			// One adapter per process, shared by every bind, so concurrent binds reach the same
			// sync state.
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}
}
