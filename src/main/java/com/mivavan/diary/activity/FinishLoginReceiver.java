/*
 * Broadcast receiver that SigninActivity registers for "update_ui_sync_diary"; on that action it
 * calls finishLogin(false), so a failed login then closes the screen without an error toast.
 */
package com.mivavan.diary.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FinishLoginReceiver extends BroadcastReceiver {

    final SigninActivity activity;

    FinishLoginReceiver(SigninActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("update_ui_sync_diary")) {
            activity.finishLogin(false);
        }
    }
}
