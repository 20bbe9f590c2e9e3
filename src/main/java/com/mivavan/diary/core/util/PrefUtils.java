/*
 * Thin wrappers over the app's default SharedPreferences for reading, testing and writing string
 * values.
 */
package com.mivavan.diary.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {

    private static SharedPreferences getPreferenceManager(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defVal) {
        // A null context returns the default without touching preferences.
        if (context != null)
            return getPreferenceManager(context).getString(key, defVal);
        return defVal;
    }

    public static boolean isSet(Context context, String key) {
        return getPreferenceManager(context).contains(key);
    }

    /**
     * A null context makes this a no-op; commit writes synchronously before returning.
     */
    public static void setString(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences prefs = getPreferenceManager(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }
}
