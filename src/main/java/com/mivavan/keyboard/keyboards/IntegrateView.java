package com.mivavan.keyboard.keyboards;

import android.view.View;

/**
 * Class representing a view which will be inserted to top or bottom of edittable
 */
public class IntegrateView {
    public static enum ALIGN {
        TOP,
        BOTTOM
    }

    private ALIGN mAlign;
    private View mView;

    public IntegrateView(View view, ALIGN align) {
        mView = view;
        mAlign = align;
    }

    public View getView() {
        return mView;
    }

    /**
     * Anything not TOP, including a null align, counts as bottom.
     */
    public boolean isTopAlign() {
        return mAlign == ALIGN.TOP;
    }
}
