// Stand-in for the billing library's purchase cache (shortened name gm): nothing is ever owned.
package android.support.v7;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class gm {

    /** Owned product ids. Empty in the app; only tests (same package) may add to it. */
    static final Set<String> owned = new HashSet<String>();

    /** Whether the product is owned. */
    public static boolean a(Context context, String sku) {
        return owned.contains(sku);
    }

    /** Rechecks an in-app product, then runs the callback on the main thread. */
    public static void a(Context context, Runnable done, String sku) {
        new Handler(Looper.getMainLooper()).post(done);
    }

    /** Rechecks a subscription, then runs the callback on the main thread. */
    public static void b(Context context, Runnable done, String sku) {
        new Handler(Looper.getMainLooper()).post(done);
    }
}
