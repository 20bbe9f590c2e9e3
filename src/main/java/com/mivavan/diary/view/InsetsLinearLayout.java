/*
 * On KitKat and later, saves the left, top and right system-window insets and zeroes them before
 * the default handling, so only the bottom inset is applied as padding. Callers read the saved
 * values through getInsets.
 */
package com.mivavan.diary.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public final class InsetsLinearLayout extends LinearLayout {

    /**
     * Index 0 holds left, 1 top and 2 right. Index 3 is never written and stays 0. getInsets
     * returns this array itself.
     */
    private int[] mInsets = new int[4];

    public InsetsLinearLayout(Context context) {
        super(context);
    }

    public InsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final boolean fitSystemWindows(Rect insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mInsets[0] = insets.left;
            mInsets[1] = insets.top;
            mInsets[2] = insets.right;

            insets.left = 0;
            insets.top = 0;
            insets.right = 0;
        }
        return super.fitSystemWindows(insets);
    }

    public final int[] getInsets() {
        return mInsets;
    }
}
