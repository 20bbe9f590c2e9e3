package com.mivavan.diary.view;

import android.view.animation.Animation;

/**
 * AnimationListener with empty callbacks, so users override only what they need.
 */
public abstract class LazyAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
