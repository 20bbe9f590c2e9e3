// Stand-in for GoogleApiAvailability (shortened common.b): reports Play services as available.
package com.google.android.gms.common;

import android.content.Context;

public class b {

    private static final b INSTANCE = new b();

    public static b a() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable: 0, available. */
    public int a(Context context) {
        return 0;
    }
}
