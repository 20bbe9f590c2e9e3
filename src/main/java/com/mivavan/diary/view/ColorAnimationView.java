/*
 * Listens to a ViewPager and, on every scroll callback, sets its background to a colour
 * interpolated between the current page's colour and the next page's. Each colour it shows is also
 * passed to the OnColorChange listener. setViewPager must be called to supply the colours and
 * start listening; until then scroll events are ignored.
 */
package com.mivavan.diary.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A background that blends between the colours of a pager's pages while it scrolls, and reports
 * each colour it shows.
 */
public class ColorAnimationView extends View implements ViewPager.OnPageChangeListener {
    private final ArgbEvaluator mEvaluator = new ArgbEvaluator();
    /**
     * Empty until setViewPager, and mCount 0 makes onPageScrolled return early.
     */
    private int[] mColors = new int[0];
    private int mCount;
    private OnColorChange mOnColorChange;

    public interface OnColorChange {
        void onColorChanged(int color);
    }

    public ColorAnimationView(Context context) {
        super(context);
    }

    public ColorAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChange(OnColorChange onColorChange) {
        mOnColorChange = onColorChange;
    }

    /** Follows the pager's scrolling over count pages, page i having colors[i]. */
    public void setViewPager(ViewPager pager, int count, int... colors) {
        // Capped at the number of colours so array lookups stay in bounds; count 4 with 3 colours
        // gives 3.
        mCount = Math.min(count, colors.length);
        mColors = colors;
        pager.addOnPageChangeListener(this);
        // Shows the current page's colour immediately, clamped to the last colour when the pager
        // sits beyond the counted pages.
        if (mCount > 0)
            setColor(colors[Math.min(pager.getCurrentItem(), mCount - 1)]);
    }

    private void setColor(int color) {
        setBackgroundColor(color);
        if (mOnColorChange != null)
            mOnColorChange.onColorChanged(color);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Positions outside the counted pages leave the colour unchanged.
        if (position < 0 || position >= mCount)
            return;
        int from = mColors[position];
        // The last counted page blends with itself, so it shows a steady colour.
        int to = position + 1 < mCount ? mColors[position + 1] : from;
        // ArgbEvaluator mixes each channel linearly, so offset 0.5 between pure red and pure blue
        // gives their midpoint; its Object result is a boxed Integer.
        setColor((Integer) mEvaluator.evaluate(positionOffset, from, to));
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
