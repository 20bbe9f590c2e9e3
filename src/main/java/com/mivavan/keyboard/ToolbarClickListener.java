/*
 * Handles toolbar button clicks by switching to the keyboard the button names, after giving the
 * host's state listener the first chance to consume the click. A switch opens the panel at the
 * saved height if it is closed, shows the system soft input for FakeKeyboard and hides it for any
 * other keyboard, moves the active state, refreshes the toolbar and notifies the listener.
 */
package com.mivavan.keyboard;

import com.mivavan.keyboard.keyboards.BaseKeyboard;
import com.mivavan.keyboard.keyboards.ToolbarButton;

class ToolbarClickListener implements ToolbarButton.OnToolBarButtonClickListener {
    final KeyboardWrapper wrapper;

    ToolbarClickListener(KeyboardWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onClick(ToolbarButton button) {
        boolean shouldProcess = true;
        // the state listener returns true when it has consumed the click itself
        if (wrapper.mKeyboardStateListener != null) {
            shouldProcess = !wrapper.mKeyboardStateListener.onToolBarButtonClicked(button);
        }

        if (shouldProcess) {
            String gotoKeyboardName = button.getKeyboardName();
            BaseKeyboard gotoKeyboard = wrapper.findKeyboard(gotoKeyboardName);
            BaseKeyboard currentKeyboard = wrapper.findKeyboard(wrapper.mActiveKeyboardName);

            // When no registered keyboard matches the active name, the first registered keyboard
            // is treated as current; this needs a non-empty keyboard list.
            if (currentKeyboard == null) {
                currentKeyboard = wrapper.mKeyboards.get(0);
            }
            if (gotoKeyboard != null) {

                // Clicking the button of the keyboard that is already active, or a button whose
                // name matches no keyboard, changes nothing.
                if (!gotoKeyboardName.equalsIgnoreCase(wrapper.mActiveKeyboardName)) {
                    if (!wrapper.isOpened()) {
                        wrapper.show(wrapper.mDelta);
                    }
                    if (gotoKeyboardName.equalsIgnoreCase("FakeKeyboard")) {
                        wrapper.showKeyboard();
                    } else {
                        wrapper.hideKeyboard();
                    }

                    // The current keyboard is not deactivated when it is the target itself.
                    if (!currentKeyboard.getName().equalsIgnoreCase(gotoKeyboard.getName())) {
                        currentKeyboard.inActive();
                    }
                    gotoKeyboard.active();
                    wrapper.mActiveKeyboardName = gotoKeyboardName;
                    wrapper.updateToolbarIcon();
                    if (wrapper.mKeyboardStateListener != null) {
                        wrapper.mKeyboardStateListener.onOpenKeyboard(wrapper.mActiveKeyboardName);
                    }

                }
            }
        }
    }
}
