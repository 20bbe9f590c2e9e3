// Stand-in for Play services' AppInviteReferral: no intent carries an invitation here.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral {

    /** hasReferral. */
    public static boolean a(Intent intent) {
        return false;
    }

    /** isOpenedFromPlayStore. */
    public static boolean b(Intent intent) {
        return false;
    }

    /** getInvitationId. */
    public static String c(Intent intent) {
        return null;
    }

    /** getDeepLink. */
    public static String d(Intent intent) {
        return null;
    }
}
