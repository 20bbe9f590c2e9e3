// Stand-in for the maps Marker: a marker the map keeps (and draws nowhere) until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    private final MarkerOptions mOptions;
    private final List<Marker> mOwner;

    public Marker(MarkerOptions options, List<Marker> owner) {
        mOptions = options;
        mOwner = owner;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return mOptions.getIcon();
    }

    public void remove() {
        mOwner.remove(this);
    }
}
