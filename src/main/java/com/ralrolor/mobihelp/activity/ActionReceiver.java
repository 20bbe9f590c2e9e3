package com.ralrolor.mobihelp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the service's local broadcasts to the screen that registered it.
 */
class ActionReceiver extends BroadcastReceiver {

	private final FreshActionBarActivity activity;

	ActionReceiver(FreshActionBarActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.onServiceResult(context, intent);
	}
}
