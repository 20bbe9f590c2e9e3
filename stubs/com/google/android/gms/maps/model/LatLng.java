// Stand-in for the maps LatLng, whose fields go by their shortened names a (latitude) and b (longitude).
package com.google.android.gms.maps.model;

public class LatLng {

    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        a = latitude;
        b = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + a + "," + b + ")";
    }
}
