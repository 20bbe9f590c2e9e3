/*
 * Opening the search sets search mode and hides the labels and the conversations group. Closing it
 * clears the query and puts the folder adapter and its click listener back on the list. Both
 * return true so the item is allowed to expand or collapse.
 */
package com.ralrolor.mobihelp.activity;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;

/**
 * Opening the search hides the labels and the contact item; closing it brings back the folders.
 */
class ExpandListener implements MenuItemCompat.OnActionExpandListener {

	private final SolutionArticleListActivity activity;

	ExpandListener(SolutionArticleListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		activity.searching = true;
		activity.solutionsLabel.setVisibility(View.GONE);
		activity.conversationsGroup.setVisibility(View.GONE);
		activity.updateContactMenuItem();
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		activity.searching = false;
		activity.query = "";
		activity.solutionsLabel.setVisibility(View.VISIBLE);
		// The group returns only when conversations are not disabled.
		activity.conversationsGroup.setVisibility(activity.areConversationsDisabled() ? View.GONE : View.VISIBLE);
		// The footer belongs to folder and search results, not the main list.
		activity.contactFooter.setVisibility(View.GONE);
		activity.getListView().setAdapter(activity.articleAdapter);
		activity.getListView().setOnItemClickListener(activity.articleClickListener);
		// Emptiness is recomputed from the folder adapter before the list state is updated.
		activity.listEmpty = activity.articleAdapter.getCount() == 0;
		activity.updateListState();
		activity.updateContactMenuItem();
		return true;
	}
}
