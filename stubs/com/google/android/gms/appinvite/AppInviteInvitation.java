// Stand-in for Play services' AppInviteInvitation: building the invitation intent fails, App Invite is unavailable.
package com.google.android.gms.appinvite;

import android.accounts.Account;
import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {

    public static class IntentBuilder {

        public IntentBuilder(CharSequence title) {
        }

        /** setMessage. */
        public IntentBuilder a(CharSequence message) {
            return this;
        }

        /** setDeepLink. */
        public IntentBuilder a(Uri deepLink) {
            return this;
        }

        public IntentBuilder setAccount(Account account) {
            return this;
        }

        /** build. */
        public Intent a() {
            throw new UnsupportedOperationException("App Invite is not available");
        }
    }
}
