// Stand-in for Play services' ResultCallback (shortened common.api.h).
package com.google.android.gms.common.api;

public interface h<R> {
    void onResult(R result);
}
