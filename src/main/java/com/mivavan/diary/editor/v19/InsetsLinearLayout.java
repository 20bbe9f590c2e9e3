package com.mivavan.diary.editor.v19;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * linearlayout with fits system windows is always true so split edges from the insets. Example:
 * <p/>
 * <pre class="prettyprint">
 *           <com.mivavan.diary.editor.v19.InsetsLinearLayout
 *             xmlns:android="http://schemas.android.com/apk/res/android"
 *             android:layout_width="match_parent"
 *             android:layout_height="match_parent"
 *             android:fitsSystemWindows="true" >
 *
 *             <View
 *                 android:layout_width="match_parent"
 *                 android:layout_height="?attr/toolbarHeight"
 *                 android:background="#ffee00" />
 *
 *             <fragment
 *                 android:layout_width="match_parent"
 *                 android:layout_height="0dp"
 *                 android:layout_weight="1"/>
 *         </com.mivavan.diary.editor.v19.InsetsLinearLayout>
 * </pre>
 */
public final class InsetsLinearLayout extends LinearLayout {
    /**
     * Left, top and right insets in that order; index 3 is never written here and stays 0.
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

    /**
     * From KitKat on, the left, top and right insets are recorded for children to read and zeroed
     * before the parent applies them, so only the bottom inset becomes padding. On older versions
     * the insets pass through unchanged.
     */
    @SuppressLint("NewApi")
    @Override
    protected final boolean fitSystemWindows(Rect insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mInsets[0] = insets.left;
            mInsets[1] = insets.top;
            mInsets[2] = insets.right;

            // Do not let the parent apply the left, top and right insets here.
            insets.left = insets.top = insets.right = 0;
        }
        return super.fitSystemWindows(insets);
    }

    /**
     * Returns the live array, not a copy, so later inset passes show up in it.
     */
    public final int[] getInsets() {
        return mInsets;
    }
}
