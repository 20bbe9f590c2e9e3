// Stand-in for Play services' Scope, the argument of GoogleApiClient.Builder.addScope.
package com.google.android.gms.common.api;

public class Scope {

    private final String mUri;

    public Scope(String uri) {
        mUri = uri;
    }

    @Override
    public String toString() {
        return mUri;
    }
}
