/*
 * Replaces the ViewPager's private scroller, through reflection, with one that multiplies each
 * scroll's duration by a factor. The same interpolator is kept, so only the timing changes. If
 * reflection fails, the pager keeps its own scroller and the factor setter does nothing.
 */
package com.mivavan.diary.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager whose page scrolls (setCurrentItem with animation) last longer by a factor.
 */
public class SmoothScrollViewPager extends ViewPager {
    private ScrollerCustomDuration mScroller;

    public SmoothScrollViewPager(Context context) {
        super(context);
        init();
    }

    public SmoothScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // ViewPager has no setter for its scroller; its private field is replaced.
        try {
            // Depends on ViewPager's private field names. Any failure is caught and leaves
            // mScroller null.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // A static field, so it is read with a null receiver.
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            mScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
            mScroller = null;
        }
    }

    public void setScrollDurationFactor(double factor) {
        if (mScroller != null)
            mScroller.mFactor = factor;
    }

    static class ScrollerCustomDuration extends Scroller {
        /**
         * 1 keeps the pager's own durations.
         */
        double mFactor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // For example, factor 3 turns a 200 ms scroll into 600 ms. The result is truncated to
            // an int.
            super.startScroll(startX, startY, dx, dy, (int) (duration * mFactor));
        }
    }
}
