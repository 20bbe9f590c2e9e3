/*
 * Builds and starts intents for web links, store pages, e-mail and the helpdesk. Every view intent
 * goes through start, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity,
 * because Android needs a new task to start an activity from any other context. The store opener
 * tries the market: scheme first and falls back to the https store page.
 */
package com.mivavan.about;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ralrolor.mobihelp.Mobihelp;
import com.ralrolor.mobihelp.MobihelpConfig;

/**
 * Intents for links, the store page, e-mail and the in-app helpdesk.
 */
public class Intents {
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
            // startActivity throws ActivityNotFoundException when no installed app handles market:
            // links, and the catch then opens the web page. openUrl has no catch of its own, so it
            // throws again if nothing can view https links.
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void startEmailIntent(Activity activity, String to, String subject, String body) {
        // The mailto data makes ACTION_SENDTO match e-mail apps only. EXTRA_EMAIL repeats the
        // address for apps that read the extra instead of the data. The chooser, titled with the
        // subject, lets the user pick the app each time.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /** Opens the in-app helpdesk, set up from the settings (domain, app id, secret). */
    public static void openMivaVanSupport(Context context) {
        // The helpdesk settings are read from the default shared preferences on every call, with
        // built-in fallbacks, and Mobihelp is initialized again before showing. A changed setting
        // therefore takes effect on the next call.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Mobihelp.init(context, new MobihelpConfig(pref.getString("helpdesk_domain", "http://localhost:8095"),
                pref.getString("helpdesk_app_id", "mivavan-diary"), pref.getString("helpdesk_app_secret", "mivavan-diary-secret")));
        Mobihelp.showSupport(context);
    }
}
