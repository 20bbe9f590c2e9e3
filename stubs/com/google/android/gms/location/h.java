// Stand-in for Play services' LocationServices (shortened location.h): the fused provider has no fix.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.c;

public class h {

    /** The location API. */
    public static final Api a = new Api("LocationServices.API");

    /** FusedLocationApi. */
    public static class b {

        /** getLastLocation: no fix. */
        public static Location a(c client) {
            return null;
        }
    }
}
