package com.ralrolor.mobihelp.service;

/**
 * A request the helpdesk server could not carry out (no connection, error reply).
 */
public class RequestException extends Exception {

	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
