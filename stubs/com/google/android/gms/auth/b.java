// Stand-in for Play services' GoogleAuthUtil (shortened auth.b): no token can be had, Google sign-in fails.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class b {

    /** getToken. */
    public static String a(Context context, String accountName, String scope) throws IOException, d, a {
        throw new a("Google sign-in is not available");
    }
}
