// Stand-in for the maps Marker: a marker the map keeps (and draws nowhere) until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    private final List<Marker> mOwner;

    public Marker(MarkerOptions options, List<Marker> owner) {
        mOwner = owner;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
