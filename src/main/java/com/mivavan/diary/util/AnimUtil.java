/*
 * Animates a view's layout width between 0 and its natural width to hide or reveal it within its
 * row. Both public methods save the layout width first and drive the width through the shared
 * update listener. When the animation ends, each puts a usable width back; a caller's listener, if
 * given, is added after the method's own.
 */
package com.mivavan.diary.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Width animations for showing and hiding views in a row.
 */
public class AnimUtil {

    /** Shrinks the view's width to 0, then hides it (GONE) and restores its layout width. */
    public static void collapseHorizontal(final View view, Animator.AnimatorListener listener) {
        // Saved because the update listener overwrites the width each frame. Restoring it once the
        // view is GONE lets a later expand or layout use the original value, such as WRAP_CONTENT.
        final int layoutWidth = view.getLayoutParams().width;
        ValueAnimator anim = ValueAnimator.ofInt(view.getWidth(), 0);
        anim.addUpdateListener(widthFollows(view));
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.getLayoutParams().width = layoutWidth;
            }
        });
        if (listener != null)
            anim.addListener(listener);
        anim.start();
    }

    /** Shows the view (VISIBLE) growing from width 0 to the width it wants. */
    public static void expandHorizontal(final View view, Animator.AnimatorListener listener) {
        final int layoutWidth = view.getLayoutParams().width;
        // Measuring with no limits yields the width the content wants, which becomes the
        // animation's end value.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int target = view.getMeasuredWidth();
        // The width is set to 0 before VISIBLE so the view never appears at full width for a
        // frame.
        view.getLayoutParams().width = 0;
        view.setVisibility(View.VISIBLE);
        ValueAnimator anim = ValueAnimator.ofInt(0, target);
        anim.addUpdateListener(widthFollows(view));
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A saved width of 0 would leave the view collapsed, so it becomes WRAP_CONTENT;
                // MATCH_PARENT, WRAP_CONTENT or a pixel width is put back as it was.
                view.getLayoutParams().width = layoutWidth == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutWidth;
                view.requestLayout();
            }
        });
        if (listener != null)
            anim.addListener(listener);
        anim.start();
    }

    /** Sets the view's layout width to each animated value. */
    private static ValueAnimator.AnimatorUpdateListener widthFollows(final View view) {
        return new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Changing the params field alone does not lay the view out again, hence
                // requestLayout.
                view.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        };
    }
}
