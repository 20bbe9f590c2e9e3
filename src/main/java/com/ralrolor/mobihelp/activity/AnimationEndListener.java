/*
 * When the fade animation ends, sets the activity's spinner to GONE so it no longer takes layout
 * space.
 */
package com.ralrolor.mobihelp.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the spinner once it has faded out.
 */
class AnimationEndListener extends AnimatorListenerAdapter {

	private final SolutionArticleActivity activity;

	AnimationEndListener(SolutionArticleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		activity.progressView.setVisibility(View.GONE);
	}
}
