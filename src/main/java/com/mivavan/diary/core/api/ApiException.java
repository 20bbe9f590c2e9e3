/*
 * Checked exception carrying a numeric error code alongside its message, read back through
 * getErrorCode.
 */
package com.mivavan.diary.core.api;

public class ApiException extends Exception{
	private int mErrorCode;
	public ApiException(int code, String message) {
		super(message);
		mErrorCode = code;
	}
	
	/**
	 * @return the mErrorCode
	 */
	public int getErrorCode() {
		return mErrorCode;
	}
	
	

}
