/*
 * Creates a TicketLoader and, when it finishes, sums its unread counts into the activity's badge
 * number.
 */
package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.loader.TicketLoader;

/**
 * Loader 0 of the solutions screen: counts the unread support replies of all tickets for the badge.
 */
class TicketsLoaderCallbacks implements LoaderManager.LoaderCallbacks {

	private final SolutionArticleListActivity activity;

	TicketsLoaderCallbacks(SolutionArticleListActivity activity) {
		this.activity = activity;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new TicketLoader(activity);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		int unread = 0;
		// data is not used; the counts come from the loader's ticket map, so {2, 0, 3} gives 5.
		for (int count : ((TicketLoader) loader).getTicketInfo().values()) {
			unread += count;
		}
		activity.setUnreadCount(unread);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}
}
