/*
 * Callback reporting an operation's outcome: success(), or fail() with the causing exception.
 */
package com.mivavan.diary.core.api;

public interface ResultListener {
	void success();

	void fail(Exception e);
}
