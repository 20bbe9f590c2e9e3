/*
 * Stores the queue returned by DiaryApi's getRequestQueue, with caching chosen by init's flag.
 */
package com.mivavan.diary.core.cache;

import android.content.Context;
import android.support.v7.hi;

import com.mivavan.diaryapiclient.DiaryApi;

public class RequestManager {
	private static hi mRequestQueue;

	public static void init(Context context, boolean shouldHasCaching) {
		mRequestQueue = DiaryApi.getInstance(context, shouldHasCaching)
				.getRequestQueue();
	}
}
