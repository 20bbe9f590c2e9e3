// Stand-in for the map clustering library's ClusterManager (repackaged here): groups items lying within 100 px of each other at the map's zoom and hands the groups to its renderer.
package com.mivavan.diary.gmap.clustering;

import android.content.Context;

import com.google.android.gms.maps.c;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mivavan.diary.gmap.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements c.a, c.d {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** Items closer than this many screen pixels share a cluster. */
    private static final int CLUSTER_PX = 100;

    private final c mMap;
    private final List<T> mItems = new ArrayList<T>();
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterClickListener<T> mClusterClickListener;
    private OnClusterItemClickListener<T> mItemClickListener;
    private float mClusteredZoom = -1;

    public ClusterManager(Context context, c map) {
        mMap = map;
        mRenderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer.clear();
        mRenderer = renderer;
    }

    public void addItem(T item) {
        mItems.add(item);
    }

    public void clearItems() {
        mItems.clear();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mItemClickListener = listener;
    }

    /** Groups the items at the map's present zoom and renders the groups. */
    public void cluster() {
        // Grouping and rendering run at once on the calling thread, while the library clusters in
        // a background task. The span compares raw latitude and longitude degrees, while the
        // library measures distance in projected world coordinates, so the groups can differ, most
        // of all far from the equator.
        mClusteredZoom = mMap.getCameraPosition().zoom;
        // Degrees covered by CLUSTER_PX at this zoom; the world is 256 px wide at zoom 0.
        double span = CLUSTER_PX * 360.0 / (256 * Math.pow(2, mClusteredZoom));
        List<Group<T>> groups = new ArrayList<Group<T>>();
        boolean[] taken = new boolean[mItems.size()];
        for (int i = 0; i < mItems.size(); i++) {
            if (taken[i])
                continue;
            LatLng centre = mItems.get(i).getPosition();
            Group<T> group = new Group<T>();
            for (int j = i; j < mItems.size(); j++) {
                LatLng p = mItems.get(j).getPosition();
                if (!taken[j] && Math.abs(p.a - centre.a) <= span && Math.abs(p.b - centre.b) <= span) {
                    taken[j] = true;
                    group.items.add(mItems.get(j));
                }
            }
            groups.add(group);
        }
        mRenderer.onClustersChanged(groups);
    }

    /** Re-groups when the zoom changed. */
    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != mClusteredZoom)
            cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = mRenderer.getCluster(marker);
        if (cluster != null)
            return mClusterClickListener != null && mClusterClickListener.onClusterClick(cluster);
        T item = mRenderer.getClusterItem(marker);
        return item != null && mItemClickListener != null && mItemClickListener.onClusterItemClick(item);
    }

    private static class Group<T extends ClusterItem> implements Cluster<T> {
        final ArrayList<T> items = new ArrayList<T>();

        /** The mean position of the items. */
        @Override
        public LatLng getPosition() {
            // A group sits at the mean of its items' positions, while the library places a cluster
            // at the position of the item it grew from.
            double lat = 0, lng = 0;
            for (T item : items) {
                lat += item.getPosition().a;
                lng += item.getPosition().b;
            }
            return new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public ArrayList<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
