/*
 * Writes error-level messages and object dumps to the Android log under one fixed tag.
 */
package com.mivavan.keyboard.Util;

import android.util.Log;

/**
 * Util class
 */
public class Logging {
    public static void e(Throwable t){
    }
    public static void e(String pattern, Object... args){
        Log.e("MivaVanKeyboard", String.format(pattern, args));
    }

    public static void dump(Object o){
        Log.e("MivaVanKeyboard", String.valueOf(o));
    }
}
