package com.ralrolor.mobihelp.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the article tapped in a folder or in the search results.
 */
class FolderClickListener implements AdapterView.OnItemClickListener {

	private final SolutionArticleListActivity activity;

	FolderClickListener(SolutionArticleListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (id >= 0) {
			activity.openArticle(id);
		}
	}
}
