/*
 * Keeps the Volley request queue taken from the DiaryApi client for the given context.
 */
package com.mivavan.diary.cache;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.mivavan.diaryapiclient.DiaryApi;

public class RequestManager {
	private static RequestQueue mRequestQueue;

	public static void init(Context context) {
		mRequestQueue = DiaryApi.getInstance(context).getRequestQueue();
	}
}
