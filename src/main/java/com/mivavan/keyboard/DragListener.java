/*
 * Forwards each drag event that a keyboard raises to the method of the same name on the owning
 * KeyboardWrapper, which locks, unlocks or collapses the sliding panel and pins or frees the
 * keyboard container's height.
 */
package com.mivavan.keyboard;

class DragListener implements KeyboardWrapper.OnKeyboardDragListener {
    final KeyboardWrapper wrapper;

    DragListener(KeyboardWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onCollapse() {
        wrapper.collapse();
    }

    @Override
    public void onDisableDrag() {
        wrapper.disableDrag();
    }

    @Override
    public void onEnableDrag() {
        wrapper.enableDrag();
    }

    @Override
    public void onLockDrag() {
        wrapper.lockDrag();
    }

    @Override
    public void onUnLockDrag() {
        wrapper.unLockDrag();
    }
}
