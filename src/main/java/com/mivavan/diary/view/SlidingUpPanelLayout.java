/*
 * Lays out child 0 over the padded area and child 1, the panel, as a view of the same height whose
 * top is derived from the state and a slide offset from 0 to 1. Offset changes come from drags on
 * the drag view, which onInterceptTouchEvent claims once they pass the touch slop, and from
 * animateTo, which runs a 250 ms ValueAnimator. Each offset change requests layout and reports
 * onPanelSlide. The end of an animation reports expanded or collapsed. Releasing a drag snaps to
 * whichever end is nearer. Taps on the drag view toggle the panel through its click listener,
 * because a touch is only intercepted after the finger has moved.
 */
package com.mivavan.diary.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A layout of two children: the main content, filling it, and a panel that slides up over it from
 * the bottom. The panel is hidden, collapsed (only its drag view shows) or expanded (it fills the
 * layout); dragging or tapping the drag view moves it between collapsed and expanded.
 */
public class SlidingUpPanelLayout extends ViewGroup {
    private static final int STATE_HIDDEN = 0, STATE_COLLAPSED = 1, STATE_EXPANDED = 2;

    /**
     * 68 dp in pixels, used as the collapsed height until the drag view has a height.
     */
    private final int mDefaultCollapsedHeight;
    private final int mTouchSlop;
    private View mDragView;
    private PanelSlideListener mListener;
    /**
     * A new layout starts collapsed, not hidden.
     */
    private int mState = STATE_COLLAPSED;
    /** 0 = collapsed, 1 = expanded; hidden uses 0 with the panel pushed off. */
    private float mSlideOffset;
    /**
     * Only one animation runs at a time; each new animation and each drag cancels the previous
     * one.
     */
    private ValueAnimator mAnimator;
    private float mDownY;
    /**
     * A drag is measured from the finger's Y and the offset at ACTION_DOWN, so the panel moves by
     * the finger's distance.
     */
    private float mDownOffset;
    private boolean mDragging;

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);
    }

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // For example, density 2 gives 136 px.
        mDefaultCollapsedHeight = (int) (68 * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragView(View dragView) {
        // Any earlier drag view keeps its click listener; only the stored view is used for drag
        // hit-testing.
        mDragView = dragView;
        if (dragView != null)
            dragView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpanded())
                        collapsePane();
                    else
                        expandPane();
                }
            });
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mListener = listener;
    }

    private View getPanel() {
        // Child 0 is the content and child 1 the panel.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getCollapsedHeight() {
        // The drag view's laid-out height, so exactly that view shows when collapsed.
        return mDragView != null && mDragView.getHeight() > 0 ? mDragView.getHeight() : mDefaultCollapsedHeight;
    }

    private int getSlideRange() {
        // Example: a 1000 px tall layout with no padding and a 136 px drag view gives a range of
        // 864.
        return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom() - getCollapsedHeight());
    }

    public boolean isExpanded() {
        return mState == STATE_EXPANDED;
    }

    public void hidePane() {
        // The offset goes to 0 while onLayout places the hidden panel's top at the bottom edge.
        animateTo(0, STATE_HIDDEN);
    }

    public void showPane() {
        // Has no effect unless the panel is hidden.
        if (mState == STATE_HIDDEN)
            animateTo(0, STATE_COLLAPSED);
    }

    public void collapsePane() {
        animateTo(0, STATE_COLLAPSED);
    }

    public void expandPane() {
        animateTo(1, STATE_EXPANDED);
    }

    private void animateTo(float offset, final int state) {
        if (mAnimator != null)
            mAnimator.cancel();
        // The state changes before the offset moves, so a hidden panel drops off screen at the
        // next layout rather than sliding.
        mState = state;
        // Before the first layout there is nothing to animate, so the offset is stored directly
        // and no listener call is made.
        if (getHeight() == 0) {
            mSlideOffset = offset;
            requestLayout();
            return;
        }
        // Starts from the current offset, so an interrupted animation or drag continues from where
        // it stopped.
        mAnimator = ValueAnimator.ofFloat(mSlideOffset, offset);
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
                // The final frame reports collapsed or expanded; hiding reports no state.
                if (animation.getAnimatedFraction() >= 1f)
                    dispatchState();
            }
        });
        mAnimator.start();
    }

    private void setSlideOffset(float offset) {
        // Clamps drags that go past either end to the 0–1 range.
        mSlideOffset = Math.max(0, Math.min(1, offset));
        requestLayout();
        if (mListener != null && getPanel() != null)
            mListener.onPanelSlide(getPanel(), mSlideOffset);
    }

    private void dispatchState() {
        View panel = getPanel();
        if (mListener == null || panel == null)
            return;
        if (mState == STATE_EXPANDED)
            mListener.onPanelExpanded(panel);
        else if (mState == STATE_COLLAPSED)
            mListener.onPanelCollapsed(panel);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the full spec sizes whatever the spec modes, and each child gets exactly the padded
        // area, so the panel is as tall as the layout.
        setMeasuredDimension(width, height);
        int w = width - getPaddingLeft() - getPaddingRight();
        int h = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft(), top = getPaddingTop();
        int right = r - l - getPaddingRight(), bottom = b - t - getPaddingBottom();
        if (getChildCount() > 0)
            getChildAt(0).layout(left, top, right, bottom);
        View panel = getPanel();
        if (panel != null) {
            // With range 864 and a 136 px collapsed height, offset 0 puts the top 136 px above the
            // bottom, 0.5 at 432 and 1 at the top edge.
            int panelTop = mState == STATE_HIDDEN ? bottom
                    : bottom - getCollapsedHeight() - (int) (getSlideRange() * mSlideOffset);
            panel.layout(left, panelTop, right, panelTop + (bottom - top));
        }
    }

    private boolean isOverDragView(MotionEvent ev) {
        if (mDragView == null || mState == STATE_HIDDEN)
            return false;
        int[] loc = new int[2], self = new int[2];
        mDragView.getLocationOnScreen(loc);
        getLocationOnScreen(self);
        // The event's coordinates are relative to this view, so adding this view's screen position
        // compares them with the drag view's screen rectangle.
        float x = ev.getX() + self[0], y = ev.getY() + self[1];
        return x >= loc[0] && x < loc[0] + mDragView.getWidth() && y >= loc[1] && y < loc[1] + mDragView.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                mDownY = ev.getY();
                mDownOffset = mSlideOffset;
                // ACTION_DOWN is never intercepted, so the drag view still receives it and can
                // report a click.
                return false;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only over the drag view and past the touch slop. It cancels a
                // running animation so the finger takes control.
                if (!mDragging && isOverDragView(ev) && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                    if (mAnimator != null)
                        mAnimator.cancel();
                }
                // Once this returns true, the rest of the gesture goes to onTouchEvent.
                return mDragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging)
            return false;
        int range = getSlideRange();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moving up raises the offset; with range 864 and a start at 0, a 432 px upward
                // move gives 0.5. The range check avoids division by zero.
                if (range > 0)
                    setSlideOffset(mDownOffset + (mDownY - ev.getY()) / range);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // Releasing above halfway expands, otherwise the panel collapses.
                if (mSlideOffset > 0.5f)
                    expandPane();
                else
                    collapsePane();
                return true;
        }
        return true;
    }
}
