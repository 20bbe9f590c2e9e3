// Stand-in for Play services' InstanceID (shortened iid.a): a random id kept for this install.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class a {

    private final SharedPreferences mPrefs;

    private a(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("iid_stand_in", Context.MODE_PRIVATE);
    }

    /** getInstance. */
    public static a c(Context context) {
        return new a(context);
    }

    /** getId. */
    public synchronized String b() {
        String id = mPrefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mPrefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
