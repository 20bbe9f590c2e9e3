package com.mivavan.diary.core.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * Shows a short toast on the thread of the given handler, so worker threads can report to the user.
 */
public class RunnableToast implements Runnable {
    private final Context mContext;
    private final String mMessage;

    public RunnableToast(Context context, String message) {
        mContext = context.getApplicationContext();
        mMessage = message;
    }

    public void show(Handler handler) {
        handler.post(this);
    }

    @Override
    public void run() {
        Toast.makeText(mContext, mMessage, Toast.LENGTH_SHORT).show();
    }
}
