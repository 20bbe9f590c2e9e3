/*
 * Applies a newly given configuration before the shared access check, then loads the account into
 * the settings.
 */
package com.ralrolor.mobihelp.service.handler;

import android.content.Context;
import android.content.Intent;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.service.RequestException;
import com.ralrolor.mobihelp.service.model.InitRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.AppSettings;

/**
 * Saves the init configuration, then (after process() got access) fetches the account and its flags.
 */
class InitRequestHandler extends RequestHandler {

	InitRequestHandler(Context context, ServiceRequest request, AppSettings settings) {
		super(context, request, settings);
	}

	@Override
	public void process() throws RequestException {
		InitRequest init = (InitRequest) request;
		// A request built without a configuration has no domain, so the saved settings stay as
		// they are.
		if (init.get("domain") != null) {
			settings.setConfig(init.get("domain"), init.get("appId"), init.get("appSecret"), init.get("feedbackType"));
			// The saved values are copied into the shared config before super.process(), so code
			// reading that config sees them before registration runs.
			MobihelpConfig.INSTANCE.setServerUrl(settings.getServerUrl());
			MobihelpConfig.INSTANCE.setAppKey(settings.getAppKey());
			MobihelpConfig.INSTANCE.setAccessToken(settings.getAccessToken());
		}
		super.process();
	}

	@Override
	public void process(Intent intent) throws RequestException {
		// Expects process() to have run first, so the header carries a token.
		settings.setAccount(call("GET", "account", null));
	}
}
