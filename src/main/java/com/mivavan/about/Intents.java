package com.mivavan.about;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for links, the store page, e-mail and the in-app helpdesk.
 */
public class Intents {
    /** Entry screen of the in-app helpdesk (com.ralrolor.mobihelp), started by name. */
    static final String HELPDESK_ENTRY = "com.ralrolor.mobihelp.activity.SolutionArticleListActivity";

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openUrl(Context context, int urlRes) {
        openUrl(context, context.getString(urlRes));
    }

    /** The store page of this app. */
    public static void startMarketAppActivity(Context context) {
        startMarketAppActivity(context, context.getPackageName());
    }

    /** The store page of a package; the web page when no store app is installed. */
    public static void startMarketAppActivity(Context context, String packageName) {
        try {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void startEmailIntent(Activity activity, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /** Opens the in-app helpdesk. */
    public static void openMivaVanSupport(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), HELPDESK_ENTRY));
        start(context, intent);
    }
}
