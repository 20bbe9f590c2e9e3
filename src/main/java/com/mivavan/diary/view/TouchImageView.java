/*
 * Shows an image through mMatrix in MATRIX scale mode, with mZoom as the zoom relative to the
 * fitted scale. fit resets both whenever the image or view size changes. Pinch and drag
 * post-multiply mMatrix, and then apply shifts it so the image stays centred or fills the view.
 * onTouchEvent feeds both gesture detectors and, while zoomed, stops the parent from taking
 * touches as long as the image can still pan sideways.
 */
package com.mivavan.diary.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView showing its image fitted, which can be zoomed by pinching (up to 4x), moved while
 * zoomed, and reset by a double tap.
 */
public class TouchImageView extends ImageView {
    /**
     * Relative to the fitted size, not the image's pixels.
     */
    private static final float MAX_ZOOM = 4f;
    private final Matrix mMatrix = new Matrix();
    private final RectF mRect = new RectF();
    /**
     * 1 means fitted; onScale keeps it between 1 and MAX_ZOOM.
     */
    private float mZoom = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // MATRIX mode is needed for setImageMatrix to take effect.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The zoom is clamped, then the factor is recomputed from it: mZoom 3.5 with
                // factor 1.5 would give 5.25, so the zoom becomes 4 and the factor applied is
                // 4/3.5, about 1.14.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
                factor = zoom / mZoom;
                mZoom = zoom;
                // Scaling around the pinch focus keeps that point still; apply then pulls the
                // image back into place.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mZoom > 1f) {
                    // Scroll distances run opposite to the finger, hence the negation.
                    mMatrix.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                fit();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once a double tap is ruled out, so a double tap does not also click.
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image resets the zoom and refits.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** Shows the whole image centred in the view. */
    private void fit() {
        if (mMatrix == null)
            return; // called by ImageView's constructor, before this class is set up
        Drawable d = getDrawable();
        mZoom = 1f;
        mMatrix.reset();
        // An identity matrix is kept until the view is laid out and the drawable has a positive
        // size.
        if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // CENTER keeps the aspect ratio and centres: a 1000x500 image in a 500x500 view is
            // scaled by 0.5 to 500x250, then moved down 125px.
            mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }

    /** Keeps the image covering the view where it is larger, centred where it is smaller. */
    private void apply() {
        Drawable d = getDrawable();
        if (d != null) {
            // The image's bounds mapped through the matrix give its rectangle on screen.
            mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mMatrix.mapRect(mRect);
            float dx = 0, dy = 0;
            // On each axis an image smaller than the view is centred, and a larger one has the
            // edge that left a gap pulled back: with view width 500, left 30 and width 1000, dx is
            // -30.
            if (mRect.width() <= getWidth()) dx = (getWidth() - mRect.width()) / 2 - mRect.left;
            else if (mRect.left > 0) dx = -mRect.left;
            else if (mRect.right < getWidth()) dx = getWidth() - mRect.right;
            if (mRect.height() <= getHeight()) dy = (getHeight() - mRect.height()) / 2 - mRect.top;
            else if (mRect.top > 0) dy = -mRect.top;
            else if (mRect.bottom < getHeight()) dy = getHeight() - mRect.bottom;
            mMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable d = getDrawable();
        if (d == null || mZoom <= 1f)
            return false;
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(mRect);
        // The 1px margin absorbs float rounding; a left edge off-screen means the image can still
        // move toward negative direction.
        return direction < 0 ? mRect.left < -1 : mRect.right > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // When the image reaches its edge, the parent is allowed to take the swipe again.
        if (mZoom > 1f && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(canScrollHorizontally(1) || canScrollHorizontally(-1));
        // Every event is consumed, so the detectors see whole gestures.
        return true;
    }
}
