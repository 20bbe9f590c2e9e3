/*
 * Reads and writes int values in the app's default shared preferences, and treats a null context
 * as storage that is not there.
 */
package com.mivavan.keyboard.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Util class
 */
public class PrefUtils {
    private static SharedPreferences getPreferenceManager(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(Context context, String key, int defaultValue){
        if(context != null)
            return getPreferenceManager(context).getInt(key, defaultValue);
        return defaultValue;
    }

    public static void setInt(Context context, String key, int value){
        // commit writes synchronously on the calling thread, and a null context makes this a
        // no-op.
        if(context != null)
            getPreferenceManager(context).edit().putInt(key, value).commit();
    }
}
