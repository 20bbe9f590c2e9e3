// Stand-in for Play services' LocationServices (shortened location.h): the fused provider answers the device's own last known fix.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.c;

import java.util.List;

public class h {

    /** The location API. */
    public static final Api a = new Api("LocationServices.API");

    /** FusedLocationApi. */
    public static class b {

        /** getLastLocation: the first fix of the enabled providers, walked from last to first; null when there is none. */
        public static Location a(c client) {
            if (client.getContext() == null)
                return null;
            LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);
            for (int i = providers.size() - 1; i >= 0; i--) {
                Location l = lm.getLastKnownLocation(providers.get(i));
                if (l != null)
                    return l;
            }
            return null;
        }
    }
}
