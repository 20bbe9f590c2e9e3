package com.mivavan.about;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

/**
 * The about box: app name and version, with a button to the app's store page.
 */
public class About {

    /**
     * @param showRate also offer the store page to rate the app
     */
    public static void show(final Activity activity, boolean showRate) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        CharSequence name = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(name)
                .setMessage(activity.getString(R.string.version) + " " + version)
                .setPositiveButton(android.R.string.ok, null);
        if (showRate)
            builder.setNeutralButton(R.string.about_rate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intents.startMarketAppActivity(activity);
                }
            });
        builder.show();
    }
}
