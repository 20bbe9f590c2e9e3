/*
 * A ViewPager that only pages while mSlide is set through setSlidable; otherwise it neither
 * intercepts nor handles touches, so its children get them all. While sliding, each gesture goes
 * through a GestureDetector, and once a scroll is found to be more horizontal than vertical the
 * parent is asked not to intercept until the finger lifts.
 */
package com.mivavan.diary.editor;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.editor.v14.DiaryEditorV14;

public class SwipeableViewPager extends ViewPager {
    private GestureDetector mGestureDetector;
    private boolean mSlide;
    private boolean mIsLockOnHorizontalAxis = false;

    public SwipeableViewPager(Context context) {
        super(context);
        init(context);
    }


    public SwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new XScrollDetector());
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // When DiaryApplication.API19 is false, a DiaryEditorV14 child decides whether it can
        // still scroll, with the sign of dx flipped before asking it.
        if (mSlide && !DiaryApplication.API19 && v instanceof DiaryEditorV14) {
            return ((DiaryEditorV14) v).canScrollHor(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mSlide ? super.onInterceptTouchEvent(event) : false;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSlide) {
            // The lock is sticky: once the detector reports a horizontal scroll (say distanceX 10
            // against distanceY 3) it is not asked again, and the parent stays blocked until
            // ACTION_UP clears it.
            if (!mIsLockOnHorizontalAxis) {
                mIsLockOnHorizontalAxis = mGestureDetector.onTouchEvent(event);
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                mIsLockOnHorizontalAxis = false;
            }
            getParent().requestDisallowInterceptTouchEvent(mIsLockOnHorizontalAxis);
            return super.onTouchEvent(event);

        } else {
            return false;
        }
    }

    public void setSlidable(boolean slidable) {
        mSlide = slidable;
    }

    private class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Equal distances count as vertical, so a diagonal drag does not lock the axis.
            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }
}
