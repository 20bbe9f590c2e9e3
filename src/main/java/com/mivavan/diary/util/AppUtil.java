/*
 * Provides static device and app helpers that check GPS, network and Play services availability
 * and validate email format. It also builds a device identifier cached in preferences and restarts
 * MainActivity after a theme reset. The methods share no state except the "uuid" preference, which
 * getUID both reads and writes.
 */
package com.mivavan.diary.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.diary.activity.MainActivity;
import com.mivavan.util.PrefUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtil {
    public static boolean checkGPS(Context context) {
        if (context != null) {
            // Checks whether the system setting that lists the allowed location providers contains
            // the GPS provider name; a null context or a missing setting gives false.
            String locationProviders = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (locationProviders != null && locationProviders.contains(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkInternetConnection(Context context) {
        try {
            // Any failure, including a null context or a missing service, is logged and reported
            // as no connection.
            ConnectivityManager conn = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isConnected();
        } catch (Throwable t) {
            Logging.e(t);
            return false;
        }
    }

    public static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result other than success returns false; only codes the user cannot recover from are
        // also logged.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.e("checkPlayServices", "This device is not supported.");
            }
            return false;
        }
        return true;
    }
    public static String getDeviceName2() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Returns the manufacturer unless the model begins with it. For example, manufacturer
        // "Foo" with model "Foo X1" gives "Foo X1", while model "X1" gives "Foo".
        if (model == null || !model.startsWith(manufacturer)) {
            return manufacturer;
        } else {
            return model;
        }
    }


    public static String getUID(Context c) {
        // Uses the cached "uuid" preference first; only when that is empty does it ask for the
        // telephony device id, then the Wi-Fi MAC address.
        String tmDevice = PrefUtils.getString(c, "uuid", null);
        if (TextUtils.isEmpty(tmDevice)) {
            TelephonyManager tm = (TelephonyManager) c
                    .getSystemService(Context.TELEPHONY_SERVICE);
            tmDevice = tm.getDeviceId();

            if (TextUtils.isEmpty(tmDevice)) {
                WifiManager wm = (WifiManager) c
                        .getSystemService(Context.WIFI_SERVICE);
                tmDevice = wm.getConnectionInfo().getMacAddress();
            }

            // Only a non-empty result is cached, so a device that yields neither value is queried
            // again on each call and gets "".
            if (!TextUtils.isEmpty(tmDevice)){
                PrefUtils.setString(c, "uuid", tmDevice);
            }
        }

        return TextUtils.isEmpty(tmDevice) ? "" : tmDevice;
    }

    public static boolean isEmailValid(String email) {
        Pattern pattern;
        Matcher matcher;

        final String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static void relaunch(Context context, boolean relaunch){
        // Theme state is reset before MainActivity starts. CLEAR_TOP removes the activities above
        // an existing MainActivity, NEW_TASK allows a start from a non-activity context, and the
        // boolean travels as the "relaunch" extra.
        ThemeUtil.reset(context);
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("relaunch", relaunch);
        context.startActivity(intent);
    }
}
