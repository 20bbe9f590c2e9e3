// Stand-in for the map clustering library's ClusterItem (repackaged here): an item with a map position.
package com.mivavan.diary.gmap.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
