// Stand-in for GoogleApiClient (shortened common.api.c): Play services cannot be reached, so every connect attempt reports failure.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class c {

    /** ConnectionCallbacks. Never called: the client never connects. */
    public interface b {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** OnConnectionFailedListener. */
    public interface c_2 {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Builder. */
    public static class a {
        private final c mClient;

        public a(Context context) {
            this(new c());
        }

        protected a(c client) {
            mClient = client;
        }

        /** addApi. */
        public a a(Api api) {
            return this;
        }

        /** addScope. */
        public a a(Scope scope) {
            return this;
        }

        /** addConnectionCallbacks. */
        public a a(b callbacks) {
            mClient.a(callbacks);
            return this;
        }

        /** addOnConnectionFailedListener. */
        public a a(c_2 listener) {
            mClient.mFailedListeners.add(listener);
            return this;
        }

        /** enableAutoManage: the failures go to the listener. */
        public a a(FragmentActivity activity, int clientId, c_2 listener) {
            return a(listener);
        }

        /** build. */
        public c b() {
            return mClient;
        }
    }

    /** The error code reported: the service could not be reached. */
    private static final int NOT_REACHABLE = 8;

    private final List<c_2> mFailedListeners = new ArrayList<c_2>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;

    protected c() {
    }

    /** connect: the attempt fails on the main thread. */
    public void e() {
        if (mConnecting)
            return;
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting)
                    return;
                mConnecting = false;
                for (c_2 listener : new ArrayList<c_2>(mFailedListeners)) {
                    listener.onConnectionFailed(new ConnectionResult(NOT_REACHABLE));
                }
            }
        });
    }

    /** disconnect. */
    public void g() {
        mConnecting = false;
    }

    /** isConnected. */
    public boolean i() {
        return false;
    }

    /** isConnecting. */
    public boolean j() {
        return mConnecting;
    }

    /** registerConnectionCallbacks: kept by nobody, as no connection is ever made. */
    public void a(b callbacks) {
    }
}
