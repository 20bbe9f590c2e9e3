// Stand-in for the lock-pattern library's settings (shortened name att): the auto-save switch.
package android.support.v7;

import android.content.Context;

public class att {

    public static class b {

        /** Whether a created pattern is saved (on unless set off). */
        public static void a(Context context, boolean autoSave) {
            context.getSharedPreferences("lockpattern", Context.MODE_PRIVATE).edit()
                    .putBoolean("auto_save", autoSave).apply();
        }
    }
}
