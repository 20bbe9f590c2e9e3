// Stand-in for the maps LatLngBounds and its Builder (LatLngBounds.a): the box around the included points.
package com.google.android.gms.maps.model;

public class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No south-above-north check, unlike the maps class.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Plain averages, unlike the maps class, which handles boxes crossing the 180th meridian.
     */
    public LatLng getCenter() {
        return new LatLng((southwest.a + northeast.a) / 2, (southwest.b + northeast.b) / 2);
    }

    /** Builder. */
    public static class a {
        private double mSouth = Double.POSITIVE_INFINITY;
        private double mNorth = Double.NEGATIVE_INFINITY;
        private double mWest = Double.POSITIVE_INFINITY;
        private double mEast = Double.NEGATIVE_INFINITY;

        /** include. */
        public a a(LatLng point) {
            mSouth = Math.min(mSouth, point.a);
            mNorth = Math.max(mNorth, point.a);
            mWest = Math.min(mWest, point.b);
            mEast = Math.max(mEast, point.b);
            return this;
        }

        /** build: fails when no point was included. */
        public LatLngBounds a() {
            if (mSouth > mNorth)
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
