package com.ralrolor.mobihelp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;

/**
 * Base activity that hears local broadcasts for the actions named by getActionNames() only while
 * resumed, and passes them on through onServiceResult.
 */
public abstract class FreshActionBarActivity extends ActionBarActivity {

	private LocalBroadcastManager localBroadcastManager;
	protected BroadcastReceiver actionReceiver = new ActionReceiver(this);
	

	/**
	 * Uses the application context so the manager does not hold a reference to this activity.
	 */
	private LocalBroadcastManager getLocalBroadcastManager() {
		if (localBroadcastManager == null) {
			localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		}
		return localBroadcastManager;
	}

	/**
	 * To be implemented by extending class to receive Service Results
	 * 
	 * @param context  Receiver context
	 * @param intent Received intent
	 */
	protected void onServiceResult(Context context,Intent intent) {
	}
	
	/**
	 * Override to pass the list of action names expected
	 * 
	 * @return list of ActionNames
	 */
	protected String[] getActionNames() {
		return new String[] {};
	}

	/* (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Mirrors the condition in onResume, so unregistering only happens when registering did;
		// subclasses must return the same actions on both calls.
		if (getActionNames().length > 0) {
			getLocalBroadcastManager().unregisterReceiver(
					actionReceiver);
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Initialize the ActionReceiver
		IntentFilter intentFilter = new IntentFilter();
		for (String actionName : getActionNames()) {
			intentFilter.addAction(actionName);
		}

		// With no action names nothing is registered, and onServiceResult is never called.
		if (getActionNames().length > 0) {
			getLocalBroadcastManager().registerReceiver(
					actionReceiver, intentFilter);
		}
	}

}
