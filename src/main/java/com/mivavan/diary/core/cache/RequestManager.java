/*
 * Stores the queue returned by DiaryApi's getRequestQueue, with caching chosen by init's flag.
 */
package com.mivavan.diary.core.cache;

import android.content.Context;
import com.android.volley.RequestQueue;

import com.mivavan.diaryapiclient.DiaryApi;

public class RequestManager {
	private static RequestQueue mRequestQueue;

	public static void init(Context context, boolean shouldHasCaching) {
		mRequestQueue = DiaryApi.getInstance(context, shouldHasCaching)
				.getRequestQueue();
	}
}
