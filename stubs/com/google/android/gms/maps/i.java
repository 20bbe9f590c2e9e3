// Stand-in for the maps MapsInitializer (shortened maps.i): nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

public class i {

    public static void a(Context context) {
    }
}
