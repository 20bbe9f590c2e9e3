// Stand-in for Play services' Status of a result.
package com.google.android.gms.common.api;

public interface Status {

    /** isSuccess. */
    boolean e();

    /** getStatusCode. */
    int f();
}
