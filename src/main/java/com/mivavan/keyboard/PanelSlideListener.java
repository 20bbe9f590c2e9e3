/*
 * Keeps keyboards in step with the sliding panel: once the panel settles collapsed or expanded,
 * each keyboard gets the new state and the height from getSlidingPanelHeight, which is
 * MATCH_PARENT when expanded and the collapsed pixel height otherwise. Anchored, hidden and
 * in-progress slide events are ignored.
 */
package com.mivavan.keyboard;

import android.view.View;

import com.mivavan.keyboard.keyboards.BaseKeyboard;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

class PanelSlideListener implements SlidingUpPanelLayout.PanelSlideListener {
    final KeyboardWrapper wrapper;

    PanelSlideListener(KeyboardWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onPanelAnchored(View view) {

    }

    @Override
    public void onPanelCollapsed(View view) {
        for (BaseKeyboard keyboard : wrapper.mKeyboards) {
            keyboard.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            keyboard.setKeyboardHeight(wrapper.getSlidingPanelHeight());
        }
    }

    @Override
    public void onPanelExpanded(View view) {
        for (BaseKeyboard keyboard : wrapper.mKeyboards) {
            keyboard.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            keyboard.setKeyboardHeight(wrapper.getSlidingPanelHeight());
        }
    }

    @Override
    public void onPanelHidden(View view) {

    }

    @Override
    public void onPanelSlide(View view, float v) {

    }
}
