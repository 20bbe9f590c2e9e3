// Stand-in for the maps MarkerOptions: position and icon of a marker to add.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    /** icon. */
    public MarkerOptions a(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }
}
