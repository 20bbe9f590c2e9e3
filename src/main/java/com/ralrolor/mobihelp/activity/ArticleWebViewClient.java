/*
 * Calls showContent each time a page finishes loading, which can be more than once for one
 * article.
 */
package com.ralrolor.mobihelp.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the article once its page has loaded.
 */
class ArticleWebViewClient extends WebViewClient {

	private final SolutionArticleActivity activity;

	ArticleWebViewClient(SolutionArticleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		activity.showContent();
	}
}
