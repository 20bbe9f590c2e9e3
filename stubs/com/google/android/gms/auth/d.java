// Stand-in for Play services' UserRecoverableAuthException (shortened auth.d).
package com.google.android.gms.auth;

public class d extends a {

    public d(String message) {
        super(message);
    }
}
