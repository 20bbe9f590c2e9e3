// Stand-in for Google+ (shortened plus.c): no person is signed in, no people are loaded.
package com.google.android.gms.plus;

import android.support.v7.ark;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;

public class c {

    /** The Plus API. */
    public static final Api c_3 = new Api("Plus.API");
    /** SCOPE_PLUS_LOGIN. */
    public static final Scope d_3 = new Scope("https://www.googleapis.com/auth/plus.login");

    /** PeopleApi. */
    public static class f {

        /** getCurrentPerson: nobody. */
        public static ark a(com.google.android.gms.common.api.c client) {
            return null;
        }

        /** loadVisible: the client never connects, so the result never comes. */
        public static PendingResult<b.a> a(com.google.android.gms.common.api.c client, String pageToken) {
            return new PendingResult<b.a>();
        }
    }

    /** AccountApi. */
    public static class g {

        /** clearDefaultAccount. */
        public static void a(com.google.android.gms.common.api.c client) {
        }

        /** getAccountName: no account. */
        public static String b(com.google.android.gms.common.api.c client) {
            return null;
        }
    }
}
