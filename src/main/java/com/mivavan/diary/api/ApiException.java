/*
 * Checked exception that carries a numeric error code alongside its message.
 */
package com.mivavan.diary.api;

public class ApiException extends Exception {
	private int mErrorCode;

	public ApiException(int mErrorCode, String message) {
		super(message);
		this.mErrorCode = mErrorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

}
