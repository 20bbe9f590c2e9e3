package com.ralrolor.mobihelp;

/**
 * Holds the credentials checked by Mobihelp.init(). Feedback type always starts as
 * NAME_AND_EMAIL_REQUIRED and solution prefetching defaults to true. INSTANCE is the one the
 * service works with: server URL (the domain), app key (the app id), account id and access token.
 */
public class MobihelpConfig {

	public static final MobihelpConfig INSTANCE = new MobihelpConfig();

	private String domain;
	private String appId;
	private String appSecret;
	private String accountId;
	private String accessToken;
	private FeedbackType feedbackType;
	
	private boolean prefetchSolutions = true;
	
	public MobihelpConfig() {
		setDefaults();
	}
	
	/**
	 * The three values are stored as given; emptiness and null are only checked later in
	 * Mobihelp.init().
	 */
	public MobihelpConfig(String domain, String appId, String appSecret) {
		this.domain = domain;
		this.appId = appId;
		this.appSecret = appSecret;
		setDefaults();
	}
	
	private void setDefaults() {
		setFeedbackType(FeedbackType.NAME_AND_EMAIL_REQUIRED);
	}
	
	public String getAppId() {
		return appId;
	}
	
	public String getAppSecret() {
		return appSecret;
	}
	
	public String getDomain() {
		return domain;
	}
	
	public FeedbackType getFeedbackType() {
		return feedbackType;
	}
	
	public boolean getPrefetchSolutions() {
		return prefetchSolutions;
	}
	
	public void setFeedbackType(FeedbackType feedbackType) {
		this.feedbackType = feedbackType;
	}

	public void setServerUrl(String serverUrl) {
		this.domain = serverUrl;
	}

	public void setAppKey(String appKey) {
		this.appId = appKey;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
