// Stand-in for Play services' Place (shortened places.d): name and position.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface d {

    /** getName. */
    CharSequence a();

    /** getLatLng. */
    LatLng b();
}
