/*
 * Fetches solutions from the server at most once a minute unless forced. It broadcasts that
 * solutions are updated after every request, whether it fetched or not.
 */
package com.ralrolor.mobihelp.service.handler;

import android.content.Context;
import android.content.Intent;

import com.ralrolor.mobihelp.service.RequestException;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SyncRequest;
import com.ralrolor.mobihelp.util.AppSettings;

/**
 * Replaces the stored solutions with the server's folders and articles and announces it.
 */
class SyncRequestHandler extends RequestHandler {

	/**
	 * Shared by all handler instances in the process. It starts at 0, so the first request always
	 * fetches.
	 */
	private static long lastSync;

	SyncRequestHandler(Context context, ServiceRequest request, AppSettings settings) {
		super(context, request, settings);
	}

	@Override
	public void process(Intent intent) throws RequestException {
		if (((SyncRequest) request).isForceSync() || System.currentTimeMillis() - lastSync > 60000) {
			store().saveSolutions(call("GET", "solutions", null).optJSONArray("folders"));
			// Set only after a successful fetch and save. A failed call throws before here, so the
			// next request tries again.
			lastSync = System.currentTimeMillis();
		}
		broadcast("com.ralrolor.mobihelp.actions.SolutionsUpdatedAction", null);
	}
}
