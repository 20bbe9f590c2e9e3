/*
 * Dispatches a RetryRequest whenever a connectivity broadcast finds the network available. A
 * static timestamp shared by all instances throttles this, so a burst of broadcasts produces a
 * single retry.
 */
package com.ralrolor.mobihelp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.util.MobihelpUtils;
import com.ralrolor.mobihelp.service.dispatcher.Dispatcher;
import com.ralrolor.mobihelp.service.request.RetryRequest;

public class ConnectivityReceiver extends BroadcastReceiver {

	private static long lastReconnectMillis = 0;
	// Minimum time between two retries triggered by connectivity changes
	private static final int MAX_RECONNECT_DELAY = 500;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (MobihelpUtils.isNetworkAvailable(context, false)) {
			long now = System.currentTimeMillis();
			// For example, with the last retry at 1000 ms and a broadcast at 1300 ms the gap is
			// 300, not above 500, so nothing is dispatched and the timestamp stays unchanged.
			if (now - lastReconnectMillis > MAX_RECONNECT_DELAY) {
				lastReconnectMillis = now;

				Log.d("MOBIHELP", "Reconnecting to Network Retrying messages");
				Dispatcher.dispatch(context, new RetryRequest());
			}
			
		} else {
			Log.d("MOBIHELP", "Network state changed but no connection");
		}
	}
}
