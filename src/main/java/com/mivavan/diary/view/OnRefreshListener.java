package com.mivavan.diary.view;

import android.view.View;

/**
 * Implemented by whoever starts the reload once the pull is released.
 */
public interface OnRefreshListener {
    /**
     * Called when the Pull-to-Refresh header view has been pulled and
     * the user has released in order to refresh.
     *
     * @param header - View which initiated the refresh.
     */
    public void onRefreshStarted(View header);
}
