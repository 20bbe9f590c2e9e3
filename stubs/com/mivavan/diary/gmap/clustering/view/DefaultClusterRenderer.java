// Stand-in for the map clustering library's DefaultClusterRenderer (repackaged here): one marker per big cluster, else one per item.
package com.mivavan.diary.gmap.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.c;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mivavan.diary.gmap.clustering.Cluster;
import com.mivavan.diary.gmap.clustering.ClusterItem;
import com.mivavan.diary.gmap.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final c mMap;
    private final Map<Marker, Cluster<T>> mClusterMarkers = new HashMap<Marker, Cluster<T>>();
    private final Map<Marker, T> mItemMarkers = new HashMap<Marker, T>();

    public DefaultClusterRenderer(Context context, c map, ClusterManager<T> manager) {
        mMap = map;
    }

    /** Lets a subclass set the icon of an item's marker. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Clusters of four or more are drawn as one marker. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 3;
    }

    /** Replaces the markers by those of the given clusters. */
    public void onClustersChanged(Collection<? extends Cluster<T>> clusters) {
        clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                mClusterMarkers.put(mMap.addMarker(new MarkerOptions().position(cluster.getPosition())), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    mItemMarkers.put(mMap.addMarker(options), item);
                }
            }
        }
    }

    public Cluster<T> getCluster(Marker marker) {
        return mClusterMarkers.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return mItemMarkers.get(marker);
    }

    /** Removes this renderer's markers. */
    public void clear() {
        for (Marker marker : mClusterMarkers.keySet())
            marker.remove();
        for (Marker marker : mItemMarkers.keySet())
            marker.remove();
        mClusterMarkers.clear();
        mItemMarkers.clear();
    }
}
