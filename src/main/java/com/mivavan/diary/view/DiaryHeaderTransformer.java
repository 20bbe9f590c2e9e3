/*
 * Drives a pull-to-refresh header. onViewCreated captures the header view and its progress bar,
 * takes the color and height from the theme's header style, and builds the bar's drawables. Pull
 * callbacks then move the bar through determinate progress (onPulled, onReleaseToRefresh) and
 * indeterminate animation (onRefreshStarted); onReset returns it to zero. showHeaderView and
 * hideHeaderView fade the header's alpha over the short animation time. The hide path sets the
 * header GONE and resets the bar once the fade ends. onViewCreated must run before show or hide,
 * since both read mHeaderView without a null check.
 */
package com.mivavan.diary.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.mivavan.diary.R;
import com.mivavan.diary.util.ThemeUtil;

public class DiaryHeaderTransformer extends HeaderTransformer {

    /**
     * Filled from config_shortAnimTime in onViewCreated and used for both fade directions.
     */
    private long mAnimationDuration;
    private View mHeaderView;
    private SmoothProgressBar mHeaderProgressBar;
    private int mProgressDrawableColor;
    private int mProgressBarStyle;
    /**
     * Stays WRAP_CONTENT unless the header style supplies attribute 5.
     */
    private int mProgressBarHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * With the default factor this is t*t, so early pulling shows little progress: 50% pulled on a
     * bar with max 100 gives progress 25.
     */
    private final Interpolator mInterpolator = new AccelerateInterpolator();

    /**
     * getMinimumApiLevel is protected, so a subclass override changes this threshold even though
     * the check runs during construction.
     */
    public DiaryHeaderTransformer() {
        if (Build.VERSION.SDK_INT < getMinimumApiLevel()) {
            throw new IllegalStateException("This HeaderTransformer is designed to run on SDK "
                    + getMinimumApiLevel()
                    + "+. If using ActionBarSherlock or ActionBarCompat you should use the appropriate provided extra.");
        }
    }

    /**
     * The indeterminate drawable uses the progressbar_colors array when it is non-empty and
     * otherwise the single mProgressDrawableColor. The determinate drawable is a solid rectangle
     * in that color. Nothing happens if the header has no ptr_progress view.
     */
    private void applyProgressBarSettings() {
        if (mHeaderProgressBar != null) {

            final Resources res = mHeaderProgressBar.getResources();
            final int strokeWidth = res.getDimensionPixelSize(R.dimen.ptr_progress_bar_stroke_width);
            final int[] colors = res.getIntArray(R.array.progressbar_colors);

            SmoothProgressDrawable.Builder builder = new SmoothProgressDrawable.Builder(
                    mHeaderProgressBar.getContext()).strokeWidth(strokeWidth);
            if (colors != null && colors.length > 0) {
                builder.colors(colors);
            } else {
                builder.color(mProgressDrawableColor);
            }

            mHeaderProgressBar.setIndeterminateDrawable(builder.build());

            ShapeDrawable shape = new ShapeDrawable();
            shape.setShape(new RectShape());
            shape.getPaint().setColor(mProgressDrawableColor);
            // The progress level sets the visible width, and CENTER gravity makes the bar grow
            // outward from the middle toward both edges.
            ClipDrawable clip = new ClipDrawable(shape, Gravity.CENTER, ClipDrawable.HORIZONTAL);
            mHeaderProgressBar.setProgressDrawable(clip);
        }
    }

    /**
     * Replaces any layout params from the inflated XML with full width and mProgressBarHeight, so
     * it must run after setupViewsFromStyles has read the height.
     */
    private void applyProgressBarStyle() {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    mProgressBarHeight);
            mHeaderProgressBar.setLayoutParams(layoutParams);

    }

    protected static TypedArray obtainStyledAttrsFromThemeAttr(Context context, int attr, int[] styleAttrs) {
        // Need to get resource id of style pointed to from the theme attr
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, outValue, true);
        final int styleResId = outValue.resourceId;

        // Now return the values (from styleAttrs) from the style
        return context.obtainStyledAttributes(styleResId, styleAttrs);
    }

    /**
     * The color and height are overwritten only when the style defines them, so the theme color
     * set in onViewCreated and the WRAP_CONTENT default survive otherwise.
     */
    private void setupViewsFromStyles(Activity activity, View header) {
        TypedArray styleAttrs = obtainStyledAttrsFromThemeAttr(activity, R.attr.ptrHeaderStyle,
                R.styleable.PullToRefreshHeader);

        // Indices into R.styleable.PullToRefreshHeader: 3 = progress color, 4 = style, 5 = bar height
        if (styleAttrs.hasValue(3)) {
            mProgressDrawableColor = styleAttrs.getColor(
                    3,
                    mProgressDrawableColor);
        }

        // Falls back to 1 when the style leaves attribute 4 unset.
        mProgressBarStyle = styleAttrs.getInt(4, 1);
        if (styleAttrs.hasValue(5)) {
            mProgressBarHeight = styleAttrs.getDimensionPixelSize(
                    5,
                    mProgressBarHeight);
        }

        // The TypedArray must not be read after this.
        styleAttrs.recycle();
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    protected int getMinimumApiLevel() {
        return Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Returns false when the header is already GONE. Visibility only becomes GONE when the fade
     * ends, so a second call during a running fade starts another fade.
     */
    @Override
    public boolean hideHeaderView() {
        boolean changeVis = mHeaderView.getVisibility() != View.GONE;

        if (changeVis) {
            final Animator hideAnimator = ObjectAnimator.ofFloat(mHeaderView, "alpha", 1f, 0f);
            hideAnimator.setDuration(mAnimationDuration);
            hideAnimator.addListener(new HideAnimationCallback());
            hideAnimator.start();
        }

        return changeVis;
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        setupViewsFromStyles(activity, getHeaderView());
    }

    @Override
    public void onPulled(float percentagePulled) {
        if (mHeaderProgressBar != null) {
            mHeaderProgressBar.setVisibility(View.VISIBLE);
            percentagePulled = mInterpolator.getInterpolation(percentagePulled);
            mHeaderProgressBar.setProgress(Math.round(mHeaderProgressBar.getMax()
                    * percentagePulled));
        }
    }

    @Override
    public void onRefreshMinimized() {
    }

    @Override
    public void onRefreshStarted() {
        if (mHeaderProgressBar != null) {

            mHeaderProgressBar.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setIndeterminate(true);
        }
    }

    @Override
    public void onReleaseToRefresh() {
        if (mHeaderProgressBar != null) {
            // Snaps to full once the pull passes the release threshold, whatever the interpolated
            // value was.
            mHeaderProgressBar.setProgress(mHeaderProgressBar.getMax());
        }
    }

    @Override
    public void onReset() {
        if (mHeaderProgressBar != null) {
            mHeaderProgressBar.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setProgress(0);
            mHeaderProgressBar.setIndeterminate(false);
        }
    }

    @Override
    public void onViewCreated(Activity activity, View headerView) {
        mHeaderView = headerView;
        mHeaderProgressBar = (SmoothProgressBar) headerView.findViewById(R.id.ptr_progress);

        mAnimationDuration = activity.getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // The theme color is the fallback that setupViewsFromStyles may replace. The two apply
        // calls then use the final color and height, so this order matters.
        mProgressDrawableColor = ThemeUtil.getColor(activity, R.attr.diaryColorMain700);
        setupViewsFromStyles(activity, headerView);
        applyProgressBarStyle();
        applyProgressBarSettings();
        onReset();
    }

    @Override
    public boolean showHeaderView() {
        // The header must be made VISIBLE before the fade, otherwise the alpha animation would run
        // on a view that is not shown.
        boolean changeVis = mHeaderView.getVisibility() != View.VISIBLE;

        if (changeVis) {
            // Make the header visible, then fade it in
            mHeaderView.setVisibility(View.VISIBLE);
            final AnimatorSet permissionsAnimatorSet = new AnimatorSet();
            permissionsAnimatorSet.play(ObjectAnimator.ofFloat(mHeaderView, "alpha", 0f, 1f));
            permissionsAnimatorSet.setDuration(mAnimationDuration);
            permissionsAnimatorSet.start();
        }

        return changeVis;
    }

    /**
     * Runs when the hide fade finishes or is cancelled. The alpha is left at 0, which
     * showHeaderView's 0-to-1 fade expects.
     */
    class HideAnimationCallback extends AnimatorListenerAdapter {

        @Override
        public void onAnimationEnd(Animator animation) {
            final View headerView = getHeaderView();
            if (headerView != null) {
                headerView.setVisibility(View.GONE);
            }
            onReset();
        }
    }
}
