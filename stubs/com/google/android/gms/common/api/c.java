// Stand-in for GoogleApiClient (shortened common.api.c) on a device with location on and no Google account: a client built
// only with LocationServices.API connects; any other API (sign-in, Plus, App Invite, Places) cannot be had, so the attempt fails.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.h;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class c {

    /** ConnectionCallbacks. */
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
            mClient.mContext = context.getApplicationContext();
        }

        protected a(c client) {
            mClient = client;
        }

        /** addApi. */
        public a a(Api api) {
            mClient.mApis.add(api);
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
    private final List<b> mCallbacks = new ArrayList<b>();
    private final List<Api> mApis = new ArrayList<Api>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private boolean mConnecting;
    private boolean mConnected;

    protected c() {
    }

    /** connect: answered on the main thread, connected when location is the only API asked for. */
    public void e() {
        if (mConnecting || mConnected)
            return;
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting)
                    return;
                mConnecting = false;
                mConnected = !mApis.isEmpty() && Collections.frequency(mApis, h.a) == mApis.size();
                if (mConnected) {
                    for (b callbacks : new ArrayList<b>(mCallbacks)) {
                        callbacks.onConnected(null);
                    }
                    return;
                }
                for (c_2 listener : new ArrayList<c_2>(mFailedListeners)) {
                    listener.onConnectionFailed(new ConnectionResult(NOT_REACHABLE));
                }
            }
        });
    }

    /** disconnect. */
    public void g() {
        mConnecting = false;
        mConnected = false;
    }

    /** isConnected. */
    public boolean i() {
        return mConnected;
    }

    /** isConnecting. */
    public boolean j() {
        return mConnecting;
    }

    /** registerConnectionCallbacks. */
    public void a(b callbacks) {
        mCallbacks.add(callbacks);
    }

    public Context getContext() {
        return mContext;
    }
}
