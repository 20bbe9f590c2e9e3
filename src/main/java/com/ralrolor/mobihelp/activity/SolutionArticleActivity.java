/*
 * Shows one solution article in an ArticleWebView, fetched through an ArticleLoader keyed by the
 * "articleId" intent extra. onCreate starts loader 0 and builds the layout, with a progress view
 * over the web view and the web view hidden. The loader's cursor arrives through onLoadFinished
 * and showCursor, which keeps it in the shared cursor field. renderArticle then wraps the first
 * row's description in an HTML page, loads it and sets the action bar title. showContent swaps the
 * progress view for the web view, and lifecycle callbacks pass pause, resume, save and stop on to
 * the web view.
 */
package com.ralrolor.mobihelp.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.loader.ArticleLoader;
import com.ralrolor.mobihelp.util.MobihelpUtils;

public class SolutionArticleActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks {

	private ArticleWebView webView;
	private int animationDuration;
	private View contentView;
	View progressView;
	private FrameLayout container;
	private Cursor cursor;
	private String title;
	WebViewClient webViewClient = new ArticleWebViewClient(this);

	/**
	 * Crossfades on API 12 and later: content goes from alpha 0 to 1 while the progress view fades
	 * to 0 over animationDuration, and AnimationEndListener gets this activity. Older devices just
	 * swap visibility with no animation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	final void showContent() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// Alpha is set to 0 before the view becomes VISIBLE so the content does not show at
			// full opacity for a frame before the fade starts.
			contentView.setAlpha(0f);
			contentView.setVisibility(View.VISIBLE);
		
			// Passing null clears any listener left on this view's reused ViewPropertyAnimator, so
			// only the progress view's animation reports its end.
			contentView.animate().alpha(1f).setDuration(animationDuration).setListener(null);
			
			progressView.animate().alpha(0f).setDuration(animationDuration).setListener(new AnimationEndListener(this));
		}
		else{
			contentView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		}
	}

	void renderArticle() {

		// Does nothing unless the cursor is open and has a row, and only the first row is used;
		// with an empty result the progress view stays up.
		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			
			String desc = cursor.getString(cursor.getColumnIndex("description"));
			StringBuilder builder = new StringBuilder();
			// Protocol-relative URLs cannot resolve without a base URL, so they are made explicit.
			desc = desc.replaceAll("src=\"//", "src=\"http://").replaceAll("value=\"//", "value=\"http://");
			builder.append("<!DOCTYPE html>  ")
			.append("<html>")
			.append("<head>")
			.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_res/raw/normalize.css\"/>")
			.append("<script src='file:///android_asset/mobihelp_hacks.js'></script>")
			.append("</head>")
			.append("<body onload='correctIframe()'>")
			.append(desc)
			.append("</body>").append("</html>");
			title = cursor.getString(cursor.getColumnIndex("title"));
			webView.loadDataWithBaseURL(null, builder.toString(), "text/html", "utf-8", null);
			getSupportActionBar().setTitle(title);

		}
	}

	/**
	 * Closes the previous cursor before keeping the new one, so a reload does not leave the old
	 * one open.
	 */
	public void showCursor(Loader loader, Cursor data) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = data;
		renderArticle();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// finish() does not stop this method, so it returns before any setup runs.
		if (!i.hasExtra("articleId")) {
			Toast.makeText(this, R.string.mobihelp_message_failed_to_load_solution_article, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The id travels in the loader args so onCreateLoader can read it back when LoaderManager
		// builds loader 0.
		Bundle args = new Bundle();
		args.putString("articleId", i.getStringExtra("articleId"));
		getSupportLoaderManager().initLoader(0, args, this);
		MobihelpUtils.setActivityTitle(this, R.string.mobihelp_activity_title_solution_article);
		MobihelpUtils.setupActionBar(this);
		LayoutInflater infl = LayoutInflater.from(this);
		
		FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
		FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// The progress view is inflated with no parent, then added centred inside the web view's
		// own container, which becomes the whole content view.
		progressView = infl.inflate(R.layout.mobihelp_progressbar, null);
		webView = new ArticleWebView(this);
		webView.setWebViewClient(webViewClient);
		container = webView.getLayout();
		container.addView(progressView, wrapParams);
		
		setContentView(container, fillParams);
		// After recreation this restores the web view's saved state from the bundle written in
		// onSaveInstanceState.
		if(savedInstanceState != null){
			webView.restoreState(savedInstanceState);
		}

		contentView = webView;
		// Kept hidden until showContent reveals it, so only the progress view is visible while
		// loading.
		contentView.setVisibility(View.GONE);

		animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle bundle) {
		// The loader id is ignored; the article id comes from the args bundle built in onCreate.
		return new ArticleLoader(this, bundle.getString("articleId"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back first steps through the web view's own history and only leaves the activity when
		// there is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canNavigateBack()) {
			webView.navigateBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showCursor(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader mLoader) {
		// Closes the cursor and clears the field, so a later renderArticle fails its null check
		// and skips drawing.
		cursor.close();
		cursor = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Respond to the action bar's Up/Home button
		if (item.getItemId() == android.R.id.home) {
			// Without a declared parent activity, Up behaves like Back; otherwise it navigates to
			// the parent in the same task.
			if (NavUtils.getParentActivityName(this) == null) {
				super.onBackPressed();
			}
			else {
				NavUtils.navigateUpFromSameTask(this);
			}
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		// Prefers the web view's onPause and falls back to pauseLegacy where only that is
		// supported; onResume resumes only the first kind.
		if (MobihelpUtils.supportsWebViewOnPause()) {
			webView.onPause();
		}
		else if (MobihelpUtils.supportsLegacyWebViewPause()) {
			webView.pauseLegacy();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();

		if (MobihelpUtils.supportsWebViewOnPause()) {
			webView.onResume();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written here and read back by restoreState in onCreate.
		webView.saveState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		webView.stopLoading();
	}
	
}
