/*
 * Wraps a toolbar view. The constructor registers the wrapper as the view's click listener and
 * forwards each click, with the wrapper itself, to an optional listener. hide, show and
 * changeColor change the view's visibility and selected state.
 */
package com.mivavan.keyboard.keyboards;

import android.view.View;

public class ToolbarButton implements View.OnClickListener {
    protected View mButton;
    protected String mKeyboardName;

    protected OnToolBarButtonClickListener mOnToolBarButtonClickListener;

    public ToolbarButton(View button, String keyboardName) {
        mButton = button;
        mKeyboardName = keyboardName;
        // The view must not be null, because the listener is set on it unconditionally.
        mButton.setOnClickListener(this);
    }

    public String getKeyboardName() {
        return mKeyboardName;
    }

    public void hide() {
        mButton.setVisibility(View.GONE);
    }

    public void show() {
        mButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (mOnToolBarButtonClickListener != null) {
            mOnToolBarButtonClickListener.onClick(this);
        }
    }

    public void setOnToolBarButtonClickListener(OnToolBarButtonClickListener listener) {
        mOnToolBarButtonClickListener = listener;
    }

    public void changeColor(boolean active) {
        if (mButton != null)
            mButton.setSelected(active);
    }

    public static interface OnToolBarButtonClickListener {
        void onClick(ToolbarButton button);
    }

    public View getButton() {
        return mButton;
    }
}
