/*
 * Thin wrappers over the default shared preferences. Each getter returns its default when the
 * context is null, and each setter does nothing in that case. Writes go through commit, which
 * stores the change synchronously before returning, and its success result is ignored. Overloads
 * taking an int resolve a string resource into the key, then delegate to the String-key version.
 */
package com.mivavan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {
	/**
	 * Removes the key, so later getters fall back to their defaults.
	 */
	public static void clearPref(Context context, String key) {
		getPreferenceManager(context).edit().remove(key).commit();
	}

	/**
	 * The resource id is turned into the key string before delegating, so the id must name a
	 * string resource.
	 */
	public static boolean getBoolean(Context context, int id, boolean defValue) {
		return getBoolean(context, context.getResources().getString(id),
				defValue);
	}

	public static boolean getBoolean(Context context, String key,
			boolean defValue) {
		boolean result = defValue;
		if (context != null)
			result = getPreferenceManager(context).getBoolean(key, defValue);
		return result;
	}

	public static int getInt(Context context, String key, int defValue) {
		int result = defValue;
		if (context != null)
			result = getPreferenceManager(context).getInt(key, defValue);
		return result;
	}

	public static long getLong(Context context, String key, long defValue) {
		long result = defValue;
		if (context != null)
			result = getPreferenceManager(context).getLong(key, defValue);
		return result;
	}

	/**
	 * Every method reads and writes the same default preferences that LocaleUtil uses for the
	 * language code.
	 */
	private static SharedPreferences getPreferenceManager(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(Context context, int id, String defValue) {
		return getString(context, context.getResources().getString(id),
				defValue);
	}

	public static String getString(Context context, String key, String defValue) {
		String result = defValue;
		if (context != null)
			result = getPreferenceManager(context).getString(key, defValue);
		return result;
	}

	public static void setBoolean(Context context, String key, boolean value) {
		if (context != null)
			getPreferenceManager(context).edit().putBoolean(key, value).commit();
	}

	public static void setInt(Context context, String key, int value) {
		if (context != null)
			getPreferenceManager(context).edit().putInt(key, value).commit();
	}

	public static void setLong(Context context, String key, long value) {
		if (context != null)
			getPreferenceManager(context).edit().putLong(key, value).commit();
	}

	/**
	 * Here the int is the string resource id of the key, not a value to store.
	 */
	public static void setString(Context context, int key, String value) {
		setString(context, context.getString(key), value);
	}

	public static void setString(Context context, String key, String value) {
		if (context != null)
			getPreferenceManager(context).edit().putString(key, value).commit();
	}
}
