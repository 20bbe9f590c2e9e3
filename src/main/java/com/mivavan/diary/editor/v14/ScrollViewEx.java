/*
 * Wraps an observable scroll view with two switches. setScrollingEnabled(false) stops it from
 * intercepting touches and makes it refuse the start of a gesture, so touches go to its children
 * instead. setEditMode(false) makes it ignore child focus requests, so the scroll-to-focused-child
 * handling in the parent class does not run.
 */
package com.mivavan.diary.editor.v14;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

public class ScrollViewEx extends ObservableScrollView {
    private boolean mSmoothScrollingEnabled = true;
    private final Rect mTempRect = new Rect();
    private boolean isEdit = true;

    private boolean mScrollable = true;

    public ScrollViewEx(Context context) {
        super(context);
    }

    public ScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public ScrollViewEx(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled it never steals a gesture from its children.
        if (!mScrollable) {
            return false;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Refusing ACTION_DOWN means the rest of that gesture is not delivered here, so
                // only the down event needs the check.
                if (!mScrollable)
                    return mScrollable;
                else {
                    return super.onTouchEvent(event);
                }
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Outside edit mode, a child gaining focus does not make the view scroll.
        if (isEdit) {
            super.requestChildFocus(child, focused);
        }
    }

    void setEditMode(boolean edit) {
        isEdit = edit;
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

}
