package com.mivavan.diary.editor;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * SlidingPaneLayout whose sliding can be switched off. Used to drag a screen away to close it.
 */
public class SlidingLayout extends SlidingPaneLayout {
    private boolean mSlideable = true;

    /** A slide listener with empty callbacks. */
    public static class SimpleSlideListener extends SlidingPaneLayout.SimplePanelSlideListener {
    }

    public SlidingLayout(Context context) {
        super(context);
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSlideable(boolean slideable) {
        mSlideable = slideable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mSlideable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSlideable && super.onTouchEvent(ev);
    }
}
