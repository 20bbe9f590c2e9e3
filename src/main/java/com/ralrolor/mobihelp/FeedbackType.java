package com.ralrolor.mobihelp;

/**
 * Which contact details the feedback form asks for; stored by name under "FEEDBACK_TYPE".
 */
public enum FeedbackType {
	NAME_AND_EMAIL_REQUIRED, NAME_REQUIRED, ANONYMOUS
}
