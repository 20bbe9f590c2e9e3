package com.ralrolor.mobihelp;

/**
 * Holds the credentials checked by Mobihelp.init(). Feedback type always starts as
 * NAME_AND_EMAIL_REQUIRED and solution prefetching defaults to true.
 */
public class MobihelpConfig {

	private String domain;
	private String appId;
	private String appSecret;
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
}
