// Stand-in for the maps CameraUpdate: a move to a point and zoom, or to fit a box in the map's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    /** The camera after this update on a map of the given size in pixels (256 px span the world at zoom 0). */
    CameraPosition resolve(int width, int height) {
        if (mBounds == null)
            return new CameraPosition(mTarget, mZoom);
        double lngSpan = Math.max(mBounds.northeast.b - mBounds.southwest.b, 1e-6);
        double latSpan = Math.max(mBounds.northeast.a - mBounds.southwest.a, 1e-6);
        double zoomX = Math.log(Math.max(width - 2 * mPadding, 1) * 360.0 / (256 * lngSpan)) / Math.log(2);
        double zoomY = Math.log(Math.max(height - 2 * mPadding, 1) * 180.0 / (256 * latSpan)) / Math.log(2);
        float zoom = (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY)));
        return new CameraPosition(mBounds.getCenter(), zoom);
    }
}
