// Stand-in for Play services' Places (shortened places.k): place lookups give no result.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.c;

public class k {

    /** GEO_DATA_API. */
    public static final Api c = new Api("Places.GEO_DATA_API");

    /** GeoDataApi. */
    public static class e {

        /** getPlaceById: the client never connects, so the result never comes. */
        public static PendingResult<com.google.android.gms.location.places.e> a(c client, String placeId) {
            return new PendingResult<com.google.android.gms.location.places.e>();
        }
    }
}
