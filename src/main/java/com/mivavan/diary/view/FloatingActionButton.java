/*
 * A custom view that draws a shadowed circle with a centered bitmap and slides vertically
 * off-screen and back. The constructor reads the styled attributes and sets mYHidden to the
 * display height. The first layout records the on-screen Y. listenTo installs
 * DirectionScrollListener, which calls hide on each scroll direction change and forwards
 * end-of-list and offset events to the Callback. hide notifies mCallback, so listenTo must have
 * supplied a callback before any change of hidden state.
 */
package com.mivavan.diary.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;

import com.mivavan.diary.R;

public class FloatingActionButton extends View {

    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    private final Paint mButtonPaint;
    private final Paint mDrawablePaint;
    private int mColor;
    private Bitmap mBitmap;
    private Callback mCallback;
    private boolean mHidden = false;
    /**
     * A value of -1 means not yet captured; onLayout records it once.
     */
    private float mYDisplayed = -1;
    /**
     * The display height in pixels, so animating Y here puts the button's top at the screen's
     * bottom edge.
     */
    private float mYHidden = -1;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);

        mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDrawablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Indices into R.styleable.FloatingActionButton: 0 = drawable, 1 = color,
        // 2 = shadow radius, 3 = shadow x offset, 4 = shadow y offset, 5 = shadow color
        TypedArray typedArray = getContext()
                .obtainStyledAttributes(attributeSet, R.styleable.FloatingActionButton);
        mColor = typedArray.getColor(1, 0xFFFFFFFF);
        mButtonPaint.setStyle(Paint.Style.FILL);
        mButtonPaint.setColor(mColor);
        // Defaults are radius 10, dx 0, dy 3.5 and black at alpha 100.
        mButtonPaint.setShadowLayer(
                typedArray.getFloat(2, 10.0f),
                typedArray.getFloat(3, 0.0f),
                typedArray.getFloat(4, 3.5f),
                typedArray.getInteger(5,
                        Color.argb(100, 0, 0, 0)));
        Drawable drawable = typedArray.getDrawable(0);
        typedArray.recycle();

        if (drawable != null) {
            // The drawable attribute must be a BitmapDrawable; any other type throws
            // ClassCastException.
            mBitmap = ((BitmapDrawable) drawable).getBitmap();
        }

        setWillNotDraw(false);
        // setShadowLayer on a circle is rendered on a software layer, which is why this view uses
        // one.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point displaySize = new Point();
        display.getSize(displaySize);
        mYHidden = displaySize.y;
    }

    /**
     * Scales only the HSV value, so white (value 1.0) becomes value 0.8. colorToHSV drops alpha
     * and HSVToColor returns it opaque, so a translucent color turns opaque when pressed.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        hsv[2] *= 0.8f;
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Acts only on a change of state and animates the absolute Y with ObjectAnimator's default
     * duration. If this runs before the first layout, showing targets Y -1.
     */
    public void hide(boolean hide) {
        if (mHidden != hide) {
            mHidden = hide;
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "Y", mHidden ? mYHidden : mYDisplayed);
            animator.setInterpolator(mInterpolator);
            animator.start();

            if (hide) mCallback.hide();
            else mCallback.show();
        }
    }

    public void listenTo(AbsListView listView, Callback callback) {
        mCallback = callback;
        if (listView != null) {
            listView.setOnScrollListener(new DirectionScrollListener(this, callback));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of width/2.6 leaves room for the shadow: at width 56 the circle has radius
        // about 21.5 around center 28, leaving about 6.5 px on each side.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (float) (getWidth() / 2.6), mButtonPaint);

        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, (getWidth() - mBitmap.getWidth()) / 2,
                    (getHeight() - mBitmap.getHeight()) / 2,
                    mDrawablePaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recorded only once, so the button always returns to its first laid-out Y even if later
        // layouts move it.
        if (mYDisplayed == -1) {
            mYDisplayed = getY();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The darker pressed shade is shown for every event except ACTION_UP and ACTION_CANCEL.
        int color = motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL ? mColor : darkenColor(mColor);
        mButtonPaint.setColor(color);
        invalidate();
        return super.onTouchEvent(motionEvent);
    }

    public void setColor(int color) {
        mColor = color;
        mButtonPaint.setColor(mColor);
        invalidate();
    }

    public void setDrawable(Drawable drawable) {
        // Same BitmapDrawable requirement as the constructor.
        mBitmap = ((BitmapDrawable) drawable).getBitmap();
        invalidate();
    }

    /**
     * offset receives the first visible child's top in pixels and its adapter position; loadMore
     * fires when the list end becomes visible.
     */
    public static interface Callback {
        public void hide();

        public void show();

        public void offset(int top, int position);

        public void loadMore();
    }

    class DirectionScrollListener implements AbsListView.OnScrollListener {
        private final FloatingActionButton mFloatingActionButton;
        private Callback mCallback;
        private int mPrevPosition;
        private int mPrevTop;
        private boolean mUpdated;
        /**
         * The lastItem value at which loadMore last fired, so it fires once per list length.
         */
        private int preLast;

        DirectionScrollListener(FloatingActionButton fb, Callback c) {
            mFloatingActionButton = fb;
            mCallback = c;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            View topChild = view.getChildAt(0);
            int firstViewTop = 0;
            if (topChild != null) {
                firstViewTop = topChild.getTop();
            }
            boolean scrollDown;
            boolean moved = false;

            // When the same item is first, direction comes from its top. Example: the top moves
            // from -10 to -14, so 4 px were scrolled and scrollDown is true. Moves of 1 px or less
            // count as no movement.
            if (mPrevPosition == firstVisibleItem) {
                int pixelsScrolledY = mPrevTop - firstViewTop;
                scrollDown = firstViewTop < mPrevTop;
                moved = Math.abs(pixelsScrolledY) > 1;
            } else {
                // When the first item changed, direction comes from the index alone and always
                // counts as a move.
                scrollDown = firstVisibleItem > mPrevPosition;
                moved = true;
            }

            // Hide the button while scrolling down, show it while scrolling up
            if (moved && mUpdated) {
                mFloatingActionButton.hide(scrollDown);
            }

            int lastItem = firstVisibleItem + visibleItemCount;
            // Example: first 17, visible 3, total 20 gives 20 == 20, so loadMore fires once; it
            // fires again only after the total grows and the end is reached again. An empty list
            // gives 0 == preLast 0 and never fires.
            if (lastItem == totalItemCount) {
                if (preLast != lastItem) {
                    mCallback.loadMore();
                    preLast = lastItem;
                }
            }

            mPrevPosition = firstVisibleItem;
            mPrevTop = firstViewTop;
            mUpdated = true;

            // Offsets are not reported while the list has no children.
            if (topChild != null) {
                mCallback.offset(firstViewTop, firstVisibleItem);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

    }
}
