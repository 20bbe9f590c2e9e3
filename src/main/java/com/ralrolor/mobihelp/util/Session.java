package com.ralrolor.mobihelp.util;

import android.content.Context;

/**
 * The helpdesk session of this process, taken once the services are initialised.
 */
public class Session {

	private static Session instance;

	private final Context context;

	private Session(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized Session getInstance(Context context) {
		if (instance == null) {
			instance = new Session(context);
		}
		return instance;
	}
}
