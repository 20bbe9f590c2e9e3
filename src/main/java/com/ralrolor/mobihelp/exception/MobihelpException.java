package com.ralrolor.mobihelp.exception;

/**
 * A setup problem found by MobihelpUtils.validateEnvironment.
 */
public class MobihelpException extends Exception {

	public MobihelpException(String message) {
		super(message);
	}
}
