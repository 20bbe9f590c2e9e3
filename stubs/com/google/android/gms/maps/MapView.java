// Stand-in for the maps MapView: an empty frame hosting one map stand-in, keeping its camera across state saves.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

    private final c mMap = new c(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** onCreate: restores the camera saved by b(Bundle). */
    public void a(Bundle savedState) {
        if (savedState != null && savedState.containsKey("map_zoom")) {
            mMap.a(b.a(new LatLng(savedState.getDouble("map_lat"), savedState.getDouble("map_lng")),
                    savedState.getFloat("map_zoom")));
        }
    }

    /** getMapAsync: the map is handed over on the main thread. */
    public void a(final j callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    /** onSaveInstanceState. */
    public void b(Bundle outState) {
        outState.putDouble("map_lat", mMap.getCameraPosition().target.a);
        outState.putDouble("map_lng", mMap.getCameraPosition().target.b);
        outState.putFloat("map_zoom", mMap.getCameraPosition().zoom);
    }

    /** onResume. */
    public void a() {
    }

    /** onPause. */
    public void b() {
    }

    /** onDestroy. */
    public void c() {
    }

    /** onLowMemory. */
    public void d() {
    }
}
