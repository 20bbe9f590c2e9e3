package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrolor.mobihelp.MobihelpConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helpdesk's stored state ("mobihelp" preferences): the configuration given to init, the
 * access granted by the server, the account and its flags as the server last sent them, the
 * user's name and email, and the rate prompt counters. String getters never return null.
 */
public class AppSettings {

	private final SharedPreferences prefs;

	public AppSettings(Context context) {
		prefs = context.getSharedPreferences("mobihelp", Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	private void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	/** Saves the init configuration; another server or app drops the access and account of the old one. */
	public void setConfig(String serverUrl, String appKey, String appSecret, String feedbackType) {
		if (!serverUrl.equals(getServerUrl()) || !appKey.equals(getAppKey())) {
			prefs.edit().remove("ACCESS_TOKEN").remove("ACCOUNT_ID").remove("ACCOUNT").commit();
		}
		prefs.edit().putString("SERVER_URL", serverUrl).putString("APP_KEY", appKey)
				.putString("APP_SECRET", appSecret).putString("FEEDBACK_TYPE", feedbackType).commit();
	}

	public String getServerUrl() {
		return prefs.getString("SERVER_URL", "");
	}

	public String getAppKey() {
		return prefs.getString("APP_KEY", "");
	}

	public String getAppSecret() {
		return prefs.getString("APP_SECRET", "");
	}

	public String getAccountId() {
		return prefs.getString("ACCOUNT_ID", "");
	}

	public String getAccessToken() {
		return prefs.getString("ACCESS_TOKEN", "");
	}

	public void setAccess(String accountId, String accessToken) {
		prefs.edit().putString("ACCOUNT_ID", accountId).putString("ACCESS_TOKEN", accessToken).commit();
		MobihelpConfig.INSTANCE.setAccountId(accountId);
		MobihelpConfig.INSTANCE.setAccessToken(accessToken);
	}

	/** The account as last fetched (JSON text), or null when it was never fetched. */
	public String getAccount() {
		return prefs.getString("ACCOUNT", null);
	}

	public void setAccount(JSONObject account) {
		put("ACCOUNT", account.toString());
	}

	private JSONObject account() {
		try {
			return new JSONObject(getString("ACCOUNT", "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	public boolean isAppDisabled() {
		return account().optBoolean("app_disabled");
	}

	public boolean isConversationsEnabled() {
		return account().optBoolean("conversations_enabled");
	}

	public boolean isExternalSupportEnabled() {
		return account().optBoolean("external_support_enabled");
	}

	public String getExternalSupportUrl() {
		return account().optString("external_support_url");
	}

	public int getRatePromptInterval() {
		return account().optInt("rate_prompt_interval");
	}

	public String getUserName() {
		return prefs.getString("USER_NAME", "");
	}

	public void setUserName(String name) {
		put("USER_NAME", name);
	}

	public String getUserEmail() {
		return prefs.getString("USER_EMAIL", "");
	}

	public void setUserEmail(String email) {
		put("USER_EMAIL", email);
	}

	public void incrementLaunchCount() {
		prefs.edit().putInt("LAUNCH_COUNT", getLaunchCount() + 1).commit();
	}

	public int getLaunchCount() {
		return prefs.getInt("LAUNCH_COUNT", 0);
	}

	public boolean isAppRated() {
		return prefs.getBoolean("APP_RATED", false);
	}

	public void setAppRated() {
		prefs.edit().putBoolean("APP_RATED", true).commit();
	}
}
