/*
 * A WebView that puts itself into a new FrameLayout filling it; getLayout gives that frame for
 * adding to a screen, and the other methods pass straight to WebView.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The web view an article is shown in, placed in its own frame.
 */
class ArticleWebView extends WebView {

	private final FrameLayout layout;

	ArticleWebView(Context context) {
		super(context);
		layout = new FrameLayout(context);
		layout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	FrameLayout getLayout() {
		return layout;
	}

	boolean canNavigateBack() {
		return canGoBack();
	}

	void navigateBack() {
		goBack();
	}

	void pauseLegacy() {
		// pauseTimers pauses the timers of all web views in the process, not just this one.
		pauseTimers();
	}
}
