/*
 * Adds successData to the result callback, passing an int code and a long value.
 */
package com.mivavan.diary.core.api;

public interface ResultListenerMore extends ResultListener{
	void successData(int code,long diaryLocalId);
}
