// Stand-in for the Plus People API's result type (shortened plus.b; b.a = LoadPeopleResult).
package com.google.android.gms.plus;

import android.support.v7.arl;

import com.google.android.gms.common.api.Status;

public class b {

    /** LoadPeopleResult. */
    public interface a {
        /** getStatus. */
        Status b();

        /** getPersonBuffer. */
        arl c();
    }
}
