// Stand-in for the maps GoogleMap (shortened maps.c): keeps the markers, camera and listeners it is given and calls them back, drawing nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class c {

    /** OnCameraChangeListener. */
    public interface a {
        void onCameraChange(CameraPosition position);
    }

    /** OnMapClickListener. */
    public interface c_2 {
        void onMapClick(LatLng point);
    }

    /** OnMarkerClickListener. */
    public interface d {
        boolean onMarkerClick(Marker marker);
    }

    /** OnMyLocationButtonClickListener. */
    public interface e {
        boolean onMyLocationButtonClick();
    }

    /** UiSettings: no controls are drawn. */
    public static class UiSettings {

        /** setZoomControlsEnabled (inferred). */
        public void a(boolean enabled) {
        }

        /** setMyLocationButtonEnabled (inferred). */
        public void b(boolean enabled) {
        }
    }

    private final View mHost;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private a mCameraListener;
    private d mMarkerClickListener;

    c(View host) {
        mHost = host;
    }

    /** clear: removes every marker. */
    public void b() {
        mMarkers.clear();
    }

    public void a(a listener) {
        mCameraListener = listener;
    }

    /** No map is drawn, so no tap away from markers comes. */
    public void a(c_2 listener) {
    }

    public void a(d listener) {
        mMarkerClickListener = listener;
    }

    /** No my-location button is drawn, so it is never tapped. */
    public void a(e listener) {
    }

    /** setMyLocationEnabled: there is no location layer. */
    public void a(boolean enabled) {
    }

    /** getUiSettings. */
    public UiSettings c() {
        return mUiSettings;
    }

    /** moveCamera. */
    public void a(CameraUpdate update) {
        int width = mHost.getWidth() > 0 ? mHost.getWidth() : 512;
        int height = mHost.getHeight() > 0 ? mHost.getHeight() : 512;
        mCamera = update.resolve(width, height);
        if (mCameraListener != null)
            mCameraListener.onCameraChange(mCamera);
    }

    /** animateCamera: moves at once. */
    public void b(CameraUpdate update) {
        a(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
    }

    /** A tap on a marker, as a drawn map would report it. */
    public boolean performMarkerClick(Marker marker) {
        return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
    }
}
