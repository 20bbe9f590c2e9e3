/*
 * Draws a filled circle in its bounds with white, bold text centred on it. The Builder converts a
 * fixed 40dp into pixels once and gives that size to every drawable it builds as the intrinsic
 * width and height. The text size follows the circle's radius at draw time, not the intrinsic
 * size.
 */
package com.mivavan.diary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A round coloured badge with a short text (e.g. a first letter) centred in white.
 */
public class TextDrawable extends Drawable {
    private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mText;
    private final int mSize;

    private TextDrawable(String text, int color, int size) {
        // A null text is drawn as the empty string.
        mText = text == null ? "" : text;
        mSize = size;
        mShapePaint.setColor(color);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final int mSize;

        Builder(Context context) {
            // 40dp in pixels; density 3 gives 120.
            mSize = (int) (40 * context.getResources().getDisplayMetrics().density);
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(text, color, mSize);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        // Half the shorter side, so the circle fits bounds that are not square.
        float radius = Math.min(r.width(), r.height()) / 2f;
        canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius, mShapePaint);
        // The text size is the radius, so a 120px badge draws 60px text.
        mTextPaint.setTextSize(radius);
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the text's middle sits on the centre line.
        float y = r.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, r.exactCenterX(), y, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        // Sets the alpha of both paints, replacing the alpha of the shape colour.
        mShapePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mShapePaint.setColorFilter(cf);
        mTextPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle are left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
