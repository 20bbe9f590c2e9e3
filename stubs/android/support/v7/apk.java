// Stand-in for Play services' PlacePicker (shortened apk): the picker is not available and gives no place.
package android.support.v7;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.d;
import com.google.android.gms.maps.model.LatLngBounds;

public class apk {

    /** IntentBuilder. */
    public static class a {

        /** setLatLngBounds. */
        public a a(LatLngBounds bounds) {
            return this;
        }

        /** build: fails, there is no place picker. */
        public Intent a(Activity activity) {
            throw new UnsupportedOperationException("The place picker is not available");
        }
    }

    /** getPlace. */
    public static d a(Intent data, Context context) {
        return null;
    }
}
