// Stand-in for Play services' GoogleAuthException (shortened auth.a).
package com.google.android.gms.auth;

public class a extends Exception {

    public a(String message) {
        super(message);
    }
}
