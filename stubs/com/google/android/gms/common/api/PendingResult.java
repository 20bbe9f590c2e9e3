// Stand-in for Play services' PendingResult: its client never connects, so no result ever arrives.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    /** setResultCallback. */
    public void a(h<R> callback) {
    }
}
