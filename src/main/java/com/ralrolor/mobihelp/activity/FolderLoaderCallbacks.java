/*
 * Builds a FolderLoader from the bundle, then on each result copies the rows into the activity's
 * folder list and makes that list current with its adapter, click listener and contact footer. A
 * reset empties the list.
 */
package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.ralrolor.mobihelp.loader.FolderLoader;

import java.util.List;

/**
 * Loader 222: the articles of the opened folder ("folderId") or of a search ("query"), shown in
 * the list with the contact footer below them.
 */
class FolderLoaderCallbacks implements LoaderManager.LoaderCallbacks<List> {

	private final SolutionArticleListActivity activity;

	FolderLoaderCallbacks(SolutionArticleListActivity activity) {
		this.activity = activity;
	}

	@Override
	public Loader<List> onCreateLoader(int id, Bundle args) {
		// args must not be null; a missing key gives null, and QueryListener puts only "query".
		return new FolderLoader(activity, args.getString("folderId"), args.getString("query"));
	}

	@Override
	public void onLoadFinished(Loader<List> loader, List data) {
		// The contents are replaced in place before the adapter is told of the change.
		activity.folders.clear();
		activity.folders.addAll(data);
		activity.folderAdapter.notifyDataSetChanged();
		activity.getListView().setAdapter(activity.folderAdapter);
		activity.getListView().setOnItemClickListener(activity.folderClickListener);
		activity.contactFooter.setVisibility(View.VISIBLE);
		// Set false however many rows came back.
		activity.listEmpty = false;
		activity.updateListState();
	}

	@Override
	public void onLoaderReset(Loader<List> loader) {
		activity.folders.clear();
		activity.folderAdapter.notifyDataSetChanged();
	}
}
