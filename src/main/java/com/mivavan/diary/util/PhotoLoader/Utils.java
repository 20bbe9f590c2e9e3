/*
 * Reports whether the device runs API level 12 (Honeycomb MR1) or newer.
 */
package com.mivavan.diary.util.PhotoLoader;

import android.os.Build;

public class Utils {
    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }
}
