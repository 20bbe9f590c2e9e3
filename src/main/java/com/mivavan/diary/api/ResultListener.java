/*
 * Callback with one method for a completed operation and one for its failure.
 */
package com.mivavan.diary.api;

public interface ResultListener {
	void success();
	void fail(Exception e);
}
