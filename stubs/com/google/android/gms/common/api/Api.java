// Stand-in for Play services' Api token, the argument of GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
