// Stand-in for the maps CameraUpdateFactory (shortened maps.b).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Unlike the Maps library, works before any initialisation.
 */
public class b {

    /** newLatLngBounds. */
    public static CameraUpdate a(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, 0, bounds, padding);
    }

    /** newLatLngZoom. */
    public static CameraUpdate a(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom, null, 0);
    }
}
