package com.mivavan.diary.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivavan.diary.R;
import com.google.android.gms.appinvite.e;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming referrer intent is passed to e.a together with a deep-link action intent,
        // and the result is sent as a local broadcast.
        Intent intentTt = e.a(intent, new Intent(
                context.getString(R.string.action_deep_link)));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentTt);
    }

}
