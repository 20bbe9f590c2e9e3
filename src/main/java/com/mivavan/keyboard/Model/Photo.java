/*
 * Holds one gallery photo's URI, name, date taken, description and coordinates, all fixed at
 * construction; only the URI can be read back.
 */
package com.mivavan.keyboard.Model;

import android.net.Uri;

import java.sql.Date;

/**
 * A photo of the device gallery, as listed by GalleryUtil.
 */
public class Photo {
    private final Uri mUri;
    private final String mDisplayName;
    /**
     * java.sql.Date, a subclass of java.util.Date.
     */
    private final Date mDateTaken;
    private final String mDescription;
    private final double mLat;
    private final double mLng;

    public Photo(Uri uri, String displayName, Date dateTaken, String description, double lat, double lng) {
        mUri = uri;
        mDisplayName = displayName;
        mDateTaken = dateTaken;
        mDescription = description;
        mLat = lat;
        mLng = lng;
    }

    public Uri getUri() {
        return mUri;
    }
}
