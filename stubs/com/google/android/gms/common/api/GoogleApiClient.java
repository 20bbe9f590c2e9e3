// Stand-in for GoogleApiClient under its full name (MainActivity's App Invite client): the same client as common.api.c.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

public class GoogleApiClient extends c {

    public interface ConnectionCallbacks extends c.b {
    }

    public interface OnConnectionFailedListener extends c.c_2 {
    }

    public static class Builder extends c.a {

        public Builder(Context context) {
            super(new GoogleApiClient());
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            super.a(callbacks);
            return this;
        }

        public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener listener) {
            super.a(activity, clientId, listener);
            return this;
        }

        /** addApi. */
        @Override
        public Builder a(Api api) {
            // Ignores the API, so the client's API list stays empty and every connect fails,
            // unlike Play services, which adds it.
            return this;
        }

        /** build. */
        @Override
        public GoogleApiClient b() {
            return (GoogleApiClient) super.b();
        }
    }
}
