// Stand-in for the map clustering library's Cluster (repackaged here): nearby items grouped at one position.
package com.mivavan.diary.gmap.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {

    LatLng getPosition();

    /** The items, as an ArrayList. */
    Collection<T> getItems();

    int getSize();
}
