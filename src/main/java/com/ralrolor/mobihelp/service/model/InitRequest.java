package com.ralrolor.mobihelp.service.model;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

/**
 * Save the init configuration (when one is given), get access from the server and fetch the
 * account with its flags.
 */
public class InitRequest extends ServiceRequest {

	public InitRequest() {
	}

	public InitRequest(MobihelpConfig config) {
		data.putString("domain", config.getDomain());
		data.putString("appId", config.getAppId());
		data.putString("appSecret", config.getAppSecret());
		data.putString("feedbackType", config.getFeedbackType().name());
	}

	public String get(String key) {
		return data.getString(key);
	}
}
