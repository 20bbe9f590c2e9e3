// Stand-in for the AppTurbo promotion library: no promotion runs and nothing is unlockable.
package com.mivavan.diary.util;

import android.content.Context;

public class AppturboUnlockTools {

    public static boolean isPromoPeriod(Context context) {
        return false;
    }

    public static boolean isAppturboUnlockable(Context context) {
        return false;
    }
}
