// Stand-in for the maps BitmapDescriptorFactory (shortened model.b).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class b {

    /** fromBitmap. */
    public static BitmapDescriptor a(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
