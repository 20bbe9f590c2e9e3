/*
 * Each trimmed, non-empty query restarts loader 222, replacing any search still running; an empty
 * query starts nothing and leaves the shown results.
 */
package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v7.widget.SearchView;

/**
 * Searches the articles as the query is typed.
 */
class QueryListener implements SearchView.OnQueryTextListener {

	private final SolutionArticleListActivity activity;

	QueryListener(SolutionArticleListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A submitted query is treated like one more change.
		return onQueryTextChange(query);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		activity.query = newText.trim();
		if (!activity.query.isEmpty()) {
			Bundle args = new Bundle();
			args.putString("query", activity.query);
			activity.getSupportLoaderManager().restartLoader(222, args, activity.folderCallbacks);
		}
		return true;
	}
}
