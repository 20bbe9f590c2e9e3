// Stand-in for the maps OnMapReadyCallback (shortened maps.j).
package com.google.android.gms.maps;

public interface j {
    void onMapReady(c map);
}
