// Stand-in for the ad library (shortened name bck): interstitial and purchase ads show nothing.
package android.support.v7;

import android.app.Activity;

public class bck {

    public static void a(Activity activity, String adUnit, int requestCode) {
    }

    public static void a(Activity activity, bcm callback) {
    }
}
