/*
 * Shows a change-log dialog once per app version, keeping the last recorded version code in the
 * "pref_change_logs" preference. show runs only when AnalyticApp.API14 is true and swallows any
 * error.
 */
package com.mivavan.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageInfo;
import android.support.v7.ChangeLogFragment;

import com.mivavan.analytics.AnalyticApp;

public class ChangeLogs {

    public static void show(Activity activity, boolean forFirst, boolean forceShow) {
        if (AnalyticApp.API14) {
            try {
                new ChangeLogs().showChangeLog(activity, forFirst, forceShow);
            } catch (Throwable e) {
            }
        }
    }

    public static void showAsNewVersion(Activity activity) {
        // Passes forceShow as false, so the dialog appears only after the version code changes.
        show(activity, false, false);
    }

    public void showChangeLog(Activity activity, boolean forFirst, boolean forceShow) {
        int defa = PrefUtils.getInt(activity, "pref_change_logs", -1);
        PackageInfo pi;
        try {
            pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // The stored code is updated whenever it differs or showing is forced, but the dialog
            // opens only if a code was stored before. A first run, with stored -1, just records
            // the version. Stored 5 with installed 6 stores 6 and shows the dialog.
            if (forceShow || pi.versionCode != defa) {
                PrefUtils.setInt(activity, "pref_change_logs", pi.versionCode);
                if (defa != -1) {
                    FragmentManager manager = activity.getFragmentManager();
                    new ChangeLogFragment().show(manager, "fragment_change_logs");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
