// Stand-in for Play services' PlaceBuffer (shortened places.e): the places of a lookup and its status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

public interface e {

    /** getStatus. */
    Status b();

    /** get. */
    d b(int index);

    /** release. */
    void e();
}
