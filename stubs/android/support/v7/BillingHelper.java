// Stand-in for the in-app billing helper: the store never connects, so nothing can be bought.
package android.support.v7;

import android.app.Activity;
import android.content.Context;

public class BillingHelper {

    public BillingHelper(Activity activity) {
    }

    /** Connects to the store; there is none here, so the helper never becomes ready. */
    public void setup() {
    }

    public boolean isReady() {
        return false;
    }

    public void subscribe(String sku, Activity activity, int requestCode) {
    }

    public void purchase(String sku, Activity activity, int requestCode) {
    }

    public void dispose() {
    }

    public static boolean isPurchased(Context context, String sku) {
        return gm.a(context, sku);
    }
}
