package com.mivavan.util;

import android.os.AsyncTask;

/**
 * AsyncTask that can run on the shared thread pool instead of the serial executor.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeParalel(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
