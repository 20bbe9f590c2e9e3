/*
 * Miscellaneous helpers: measure the screen width left for the timeline, turn a status code into a
 * yes or no answer, and restart the app at MainActivity after resetting the theme.
 */
package com.mivavan.diary.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.BaseActivity;
import com.mivavan.diary.activity.MainActivity;
import com.mivavan.diary.theme.ThemeManager;
import com.google.android.gms.common.b;

public class SuperUtil {

    public static int getTimelineWidth(Context context, boolean includeMargin) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        if (includeMargin) {
            // The margin is subtracted once, so a 1080 px display with a 32 px margin gives 1048.
            width -= context.getResources().getDimensionPixelSize(R.dimen.timeline_margin);
        }

        return width;
    }

    public static boolean checkPlayServices(Context context) {
        // Only a result code of exactly zero counts as success; every other code returns false.
        int resultCode = b.a().a(context);
        // 0 means Play Services are available
        if (resultCode != 0) {
            return false;
        } else {
            return true;
        }
    }

    public static void relaunch(Context context, boolean checkOrphan) {
        ThemeManager.get().resetTheme();
        if (!checkOrphan) {
            // The last-visible state is cleared only for a plain relaunch; with checkOrphan set it
            // is kept, and the flag is passed along in the relaunch extra.
            BaseActivity.resetLastVisible();
        }

        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity in the task, and
        // NEW_TASK lets a context that is not an activity start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("relaunch", checkOrphan);
        context.startActivity(intent);
    }


}
