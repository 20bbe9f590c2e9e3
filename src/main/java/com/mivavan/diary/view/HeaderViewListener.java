package com.mivavan.diary.view;

import android.view.View;

/**
 * Receives header state changes so the header view can redraw for the new state.
 */
public interface HeaderViewListener {
    /**
     * Called on various state changes. This can be used to update the view to
     * reflect the new state.
     *
     * @param headerView - The Header View
     * @param state anyone of the PullToRefresh states
     */
    public void onStateChanged(View headerView, int state);

}
