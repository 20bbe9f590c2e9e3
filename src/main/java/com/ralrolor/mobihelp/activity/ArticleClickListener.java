package com.ralrolor.mobihelp.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the solution folder tapped in the main list, showing its articles.
 */
class ArticleClickListener implements AdapterView.OnItemClickListener {

	private final SolutionArticleListActivity activity;

	ArticleClickListener(SolutionArticleListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (id >= 0) {
			activity.openFolder(id);
		}
	}
}
