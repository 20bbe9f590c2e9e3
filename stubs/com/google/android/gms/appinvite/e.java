// Stand-in for Play services' AppInviteReferral.addPlayStoreReferrerToIntent (shortened appinvite.e): adds no invitation.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class e {

    public static Intent a(Intent referrerIntent, Intent target) {
        return target;
    }
}
