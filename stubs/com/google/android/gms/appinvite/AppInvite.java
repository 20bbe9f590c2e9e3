// Stand-in for Play services' App Invite API: updating or converting an invitation does nothing.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;

public class AppInvite {

    /** The App Invite API. */
    public static final Api b = new Api("AppInvite.API");

    /** AppInviteApi. */
    public static class c {

        /** updateInvitationOnInstall. */
        public static void a(com.google.android.gms.common.api.c client, String invitationId) {
        }

        /** convertInvitation. */
        public static void b(com.google.android.gms.common.api.c client, String invitationId) {
        }
    }
}
