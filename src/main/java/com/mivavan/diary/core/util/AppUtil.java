/*
 * Static helpers for device and environment checks: whether GPS is an allowed location provider,
 * whether a network is connected, a short device name, a custom-ROM marker and an e-mail format
 * test. Each method is stateless and may be called from anywhere with a Context where one is
 * needed.
 */
package com.mivavan.diary.core.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtil {

    /**
     * Reads the secure setting that lists allowed location providers and looks for the GPS
     * provider name in it; a null context or an absent setting yields false.
     */
    public static boolean checkGPS(Context context) {
        boolean res = false;
        if (context != null) {
            String locationProviders = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (locationProviders != null)
                res = locationProviders.contains(LocationManager.GPS_PROVIDER);
        }
        return res;
    }

    /**
     * check internet connectivity
     *
     * @param context
     * @return true if yes and false if not
     */
    public static boolean checkInternetConnection(Context context) {
        boolean result = false;
        try {
            // A null context or any other failure here is logged and false is returned.
            ConnectivityManager connec = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connec.getActiveNetworkInfo() != null
                    && connec.getActiveNetworkInfo().isConnected()) {
                result = true;
            } else {
                result = false;
            }
        } catch (Throwable e) {
            Logging.e(e);
        }
        return result;
    }

    /**
     * Returns the model when it already begins with the manufacturer (case-sensitive), otherwise
     * only the manufacturer; for manufacturer "LGE" and model "LGE Nexus" the result is "LGE
     * Nexus", for "Google" and "Pixel" it is "Google".
     */
    public static String getDeviceName2() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model != null && model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer;
        }
    }

    public static String getUID(Context context) {
        return com.mivavan.util.PrefUtils.getString(context, "uuid", "");
    }

    /**
     * Looks for the lowercase marker first in the kernel version property and then in the build
     * host; if the property is absent the exception is printed and false is returned.
     */
    public static boolean isCyanogenMod() {
        String res = null;

        try {
            res = System.getProperty("os.version");

            if (res.contains("cyanogenmod"))
                return true;
            else
                return Build.HOST.contains("cyanogenmod");

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isEmailValid(String email) {
        Pattern emailpattern = Pattern
                .compile(
                        "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",
                        Pattern.CASE_INSENSITIVE);
        Matcher emailMatchr = emailpattern.matcher(email);
        return emailMatchr.matches();
    }


}
