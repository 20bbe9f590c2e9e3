/*
 * Runs each queued request intent on the IntentService worker thread. onCreate copies saved
 * settings into the shared MobihelpConfig singleton before any intent is handled. onHandleIntent
 * then unpacks the parcelable request, asks the factory for a matching handler and runs it. The
 * factory gets the same settings object.
 */
package com.ralrolor.mobihelp.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.util.AppSettings;
import com.ralrolor.mobihelp.service.handler.RequestHandler;
import com.ralrolor.mobihelp.service.handler.RequestHandlerFactory;
import com.ralrolor.mobihelp.service.model.FeedbackRequest;
import com.ralrolor.mobihelp.service.model.ServiceResult;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SyncRequest;

import org.json.JSONObject;

public class MobihelpService extends IntentService {
	private AppSettings settings;
	private static boolean stopRequested = false;

	public MobihelpService() {
		super("MobihelpService");
	}
	
	public static void requestStop(){
		stopRequested = true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		settings = new AppSettings(this);
		String serverUrl = settings.getServerUrl();
		// The config is only filled when a server URL was saved; otherwise MobihelpConfig keeps
		// whatever it already holds.
		if (!serverUrl.isEmpty()) {
			MobihelpConfig.INSTANCE.setServerUrl(settings.getServerUrl());
			MobihelpConfig.INSTANCE.setAppKey(settings.getAppKey());
			MobihelpConfig.INSTANCE.setAccountId(settings.getAccountId());
			String accessToken = settings.getAccessToken();
			// An empty saved token is never copied, so any token already in the config is not
			// overwritten with an empty one.
			if (!accessToken.isEmpty()) {
				MobihelpConfig.INSTANCE.setAccessToken(settings.getAccessToken());
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			ServiceRequest request = intent
					.getParcelableExtra("MobihelpServiceRequest");
			if (request != null) {
				try {
					RequestHandler handler = RequestHandlerFactory.create(
							this, intent, request, settings);
					// A null handler means the request is dropped without any logging.
					if (handler != null) {
						// Both overloads run on every request, the no-argument one first.
						handler.process();
						handler.process(intent);
					}
				} catch (RequestException e) {
					handleRequestError(request);
				}
			}
		} catch (Exception e) {
			Log.d("MOBIHELP", "Unhandled Exception processing Request", e);
		}
	}

	/**
	 * A failed feedback is answered with a non-zero status, so the form can be sent again; a
	 * failed sync still announces the solutions, so the list stops waiting.
	 */
	private void handleRequestError(ServiceRequest request) {
		Log.d("MOBIHELP", "Request failed: " + request.getClass().getSimpleName());
		if (request instanceof FeedbackRequest) {
			Intent result = new Intent("com.ralrolor.mobihelp.actions.TicketResponseAction");
			result.putExtra("MobihelpServiceResult", new ServiceResult(1, new JSONObject()));
			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		} else if (request instanceof SyncRequest) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ralrolor.mobihelp.actions.SolutionsUpdatedAction"));
		}
	}
}
