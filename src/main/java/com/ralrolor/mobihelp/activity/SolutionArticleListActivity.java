/*
 * Lists solution articles from loader 111, lets the user drill into a folder through loader 222
 * and shows an unread count fed by a tickets loader with id 0. On every resume it resets state and
 * restarts the tickets loader. Unless external support is enabled, it also dispatches a forced
 * SyncRequest and shows a progress bar. Broadcast results arrive in onServiceResult. A solutions
 * update sets solutionsUpdated, and a ticket list update reloads the tickets. Together with
 * listEmpty, that flag lets updateListState choose between the list, the empty view and the
 * progress bar. Back swaps a folder listing back to the article list.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.adapter.ArticleCursorAdapter;
import com.ralrolor.mobihelp.adapter.FolderListAdapter;
import com.ralrolor.mobihelp.loader.ArticleLoader;
import com.ralrolor.mobihelp.service.dispatcher.Dispatcher;
import com.ralrolor.mobihelp.service.request.SyncRequest;
import com.ralrolor.mobihelp.util.AppSettings;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.util.ArrayList;
import java.util.List;

public class SolutionArticleListActivity extends FreshActionBarActivity implements LoaderManager.LoaderCallbacks {

	ArticleCursorAdapter articleAdapter;
	FolderListAdapter folderAdapter;
	private ListView listView;

	private View emptyView;
	View contactFooter;
	private Button contactButton;
	private ContentLoadingProgressBar progressBar;
	private SearchView searchView;
	private TextView unreadCountView;
	View solutionsLabel;
	View conversationsGroup;
	private Menu menu;
	private AppSettings settings;

	/**
	 * Read by onCursorLoaded, updateContactMenuItem and onResume; while true, list state and the
	 * conversations group are left as they are and the contact item is hidden.
	 */
	boolean searching = false;
	String query = "";
	/**
	 * Reset to false on every resume and set to true only when SolutionsUpdatedAction arrives, so
	 * the empty view waits for a fresh sync result.
	 */
	private boolean solutionsUpdated = false;
	boolean listEmpty = false;
	List folders = new ArrayList();
	List articles = new ArrayList();

	LoaderManager.LoaderCallbacks ticketsCallbacks = new TicketsLoaderCallbacks(this);
	LoaderManager.LoaderCallbacks folderCallbacks = new FolderLoaderCallbacks(this);

	MenuItemCompat.OnActionExpandListener expandListener = new ExpandListener(this);
	
	AdapterView.OnItemClickListener folderClickListener = new FolderClickListener(this);
	
	AdapterView.OnItemClickListener articleClickListener = new ArticleClickListener(this);

	SearchView.OnQueryTextListener queryListener = new QueryListener(this);
	
	View.OnClickListener contactClickListener  = new ContactClickListener(this);

	/**
	 * Counts of zero or below hide the badge; a count of 3 shows it with the text "3".
	 */
	void setUnreadCount(int count) {
		if (count > 0) {
			showView(unreadCountView);
			unreadCountView.setText(String.valueOf(count));
		}
		else {
			hideView(unreadCountView);
		}
	}

	/**
	 * Gives the search view the action bar's item background from the themed context, and uses it
	 * only when the resource id is positive. Any exception is swallowed, so a styling failure
	 * leaves the default look.
	 */
	private void styleSearchView(SearchView searchView) {
		try {
			TypedArray a = getSupportActionBar().getThemedContext().getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarItemBackground });
			if (a == null || a.length() == 0)
				return;
			int bgId = a.getResourceId(0, -1);
			if (bgId > 0)
				searchView.setBackgroundResource(bgId);

			a.recycle();
		}
		catch (Exception e) {
		}

	}

	private void showView(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	private void hideView(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	final boolean areConversationsDisabled() {
		return !getSettings().isConversationsEnabled();
	}

	/**
	 * The footer has to be added before any adapter is set, because ListView before API 19 rejects
	 * footers added afterwards. That is why onCreate calls this ahead of setAdapter. It also makes
	 * the list wrap every adapter in a HeaderViewListAdapter, which onBackPressed relies on.
	 */
	private void addContactFooter() {
		LayoutInflater inflater = LayoutInflater.from(this);
		contactFooter = inflater.inflate(R.layout.mobihelp_contactus_footer, null, false);
		contactButton = (Button) contactFooter.findViewById(R.id.mobihelp_support_contact_us);
		contactButton.setOnClickListener(contactClickListener);
		getListView().addFooterView(contactFooter);
		getListView().setFooterDividersEnabled(false);
		hideView(contactFooter);
	}

	/**
	 * menu stays null until onCreateOptionsMenu runs, so calls made before that do nothing.
	 */
	final void updateContactMenuItem() {
		if (menu != null) {
			MenuItem contactItem = menu.findItem(R.id.mobihelp_menu_item_contact_us);
			if (contactItem != null)
				contactItem.setVisible(!searching);
		}
	}

	/**
	 * If the list is empty and no sync result has arrived, both the list and the empty view are
	 * hidden and the progress bar keeps showing. Once solutionsUpdated is true, an empty list
	 * swaps the progress bar for the empty view. A non-empty list always hides progress and shows
	 * the list.
	 */
	final synchronized void updateListState() {
		if (listEmpty) {
			hideView(getListView());
			if (solutionsUpdated) {
				hideProgress();
				showView(getEmptyView());
			}
			else {
				hideView(getEmptyView());
			}
		}
		else {
			hideProgress();
			showView(getListView());
			hideView(getEmptyView());
		}
	}

	final ListView getListView() {
		if (listView == null) {
			listView = (ListView) findViewById(R.id.list);
		}
		return listView;
	}

	private View getEmptyView() {
		if (emptyView == null) {
			emptyView = findViewById(R.id.empty);
		}
		return emptyView;
	}

	final AppSettings getSettings() {
		if (settings == null) {
			settings = new AppSettings(this);
		}
		return settings;
	}

	private void showProgress() {
		if (progressBar != null) {
			progressBar.show();
		}
	}

	private void hideProgress() {
		if (progressBar != null) {
			progressBar.hide();
		}
	}

	private void fetchAccountIfMissing() {
		if (getSettings().getAccount() == null) {
			MobihelpUtils.fetchAccount(this, true);
		}
	}

	/**
	 * The id goes in as a string under "articleId", the extra SolutionArticleActivity requires, or
	 * it finishes at once.
	 */
	public void openArticle(long id) {
		Intent intent = new Intent(this, SolutionArticleActivity.class);
		intent.putExtra("articleId", Long.toString(id));
		startActivity(intent);
	}

	@Override
	protected void onServiceResult(final Context context, final Intent intent) {
		// These action strings must match those returned by getActionNames.
		if (intent.getAction().equals("com.ralrolor.mobihelp.actions.SolutionsUpdatedAction")) {
			solutionsUpdated = true;
			updateListState();
		}
		else if (intent.getAction().equals("com.ralrolor.mobihelp.actions.TicketListUpdatedAction")) {
			// Restarting rather than initialising forces loader 0 to query again so the ticket
			// data is fresh.
			getSupportLoaderManager().restartLoader(0, null, ticketsCallbacks);
		}
	}

	public void onCursorLoaded(Loader loader, Cursor cursor) {
		
		// A null cursor counts as not empty: listEmpty becomes false and the list is shown.
		if (cursor != null && cursor.getCount() == 0) {
			listEmpty = true;
		}
		else {
			listEmpty = false;
		}
		if (!searching) {
			updateListState();
		}
		// Only the article loader swaps data here. Re-attaching articleAdapter means any article
		// reload also switches the list back from a folder listing.
		if (loader.getId() == 111) {
			articleAdapter.swapCursor(cursor);
			getListView().setAdapter(articleAdapter);
			getListView().setOnItemClickListener(articleClickListener);
		}

	}

	@Override
	protected String[] getActionNames() {
		return new String[] { "com.ralrolor.mobihelp.actions.SolutionsUpdatedAction",
				"com.ralrolor.mobihelp.actions.TicketListUpdatedAction" };
	}

	/**
	 * restartLoader replaces loader 222 with one built from the new args each time; initLoader
	 * would keep a loader made with the first folder's id.
	 */
	public void openFolder(long id) {
		Bundle args = new Bundle();
		args.putString("folderId", Long.toString(id));
		getSupportLoaderManager().restartLoader(222, args, folderCallbacks);
	}

	@Override
	public void onBackPressed() {
		// With no adapter set, back is consumed and nothing happens.
		if (getListView().getAdapter() != null) {
			if (getListView().getAdapter() instanceof HeaderViewListAdapter) {
				HeaderViewListAdapter adapter = (HeaderViewListAdapter) getListView().getAdapter();
				// If a folder listing is showing, back returns to the article list instead of
				// leaving the activity.
				if (adapter.getWrappedAdapter() instanceof FolderListAdapter) {
					getListView().setAdapter(articleAdapter);
					getListView().setOnItemClickListener(articleClickListener);
					return;
				}
				else {
					super.onBackPressed();
				}
			}
			else {
				super.onBackPressed();
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobihelp_activity_solution_list);
		
		MobihelpUtils.setActivityTitle(this, R.string.mobihelp_activity_title_solution_list);
		MobihelpUtils.setupActionBar(this);
		// Views are looked up before the footer and adapter steps below, which expect the layout
		// to be set.
		progressBar = (ContentLoadingProgressBar) findViewById(R.id.clprogressbar);
		unreadCountView = (TextView) findViewById(R.id.mobihelp_support_unread_count_view);
		solutionsLabel = findViewById(R.id.mobihelp_support_solutions_label);
		conversationsGroup = findViewById(R.id.mobihelp_support_my_conversations_group);
		conversationsGroup.setOnClickListener(contactClickListener);
		hideView(getEmptyView());
		addContactFooter();
		articleAdapter = new ArticleCursorAdapter(this, null, 0);
		getListView().setAdapter(articleAdapter);
		getListView().setOnItemClickListener(articleClickListener);
		// Starts loader 111 with no args; its results reach onLoadFinished, then onCursorLoaded.
		getSupportLoaderManager().initLoader(111, null, this);
		folderAdapter = new FolderListAdapter(this, folders);
		MobihelpUtils.scheduleSolutionSync(getApplicationContext(), 120000L);
		fetchAccountIfMissing();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Only id 111 is built here; loaders 0 and 222 are started with ticketsCallbacks and
		// folderCallbacks, and any other id gets null.
		switch (id) {
			case 111: {
				return new ArticleLoader(this, true);
			}
			default:
				return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mobihelp_solutions_list, menu);
		MenuItem searchItem = menu.findItem(R.id.mobihelp_menu_item_search_solutions);
		// The search view comes from the menu item's action view, so it exists only after the menu
		// is inflated.
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setIconifiedByDefault(true);
		searchView.setOnQueryTextListener(queryListener);
		searchView.setQueryHint(getString(R.string.mobihelp_hint_solutions_search_query_hint));
		MenuItemCompat.setOnActionExpandListener(searchItem, expandListener);
		styleSearchView(searchView);
		// Kept so updateContactMenuItem can reach the contact item later.
		this.menu = menu;
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (loader.getId() == 111) {
			articleAdapter.swapCursor(null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Respond to the action bar's Up/Home button
		if (item.getItemId() == android.R.id.home) {
			if (NavUtils.getParentActivityName(this) == null) {
				super.onBackPressed();
			}
			else {
				NavUtils.navigateUpFromSameTask(this);
			}
		}
		else if (item.getItemId() == R.id.mobihelp_menu_item_contact_us) {
			// Contact Us either hands off to external support or opens FeedbackActivity, depending
			// on settings.
			boolean isSSOEnabled = getSettings().isExternalSupportEnabled();
			if (isSSOEnabled) {
				MobihelpUtils.openExternalSupport(this);
			}
			else
				startActivity(new Intent(this, FeedbackActivity.class));
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();

		solutionsUpdated = false;

		// With no stored account the list is treated as empty until a loader reports otherwise.
		if (getSettings().getAccount() == null) {
			listEmpty = true;
		}
		else {
			listEmpty = false;
		}

		if (!searching) {
			conversationsGroup.setVisibility(areConversationsDisabled() ? View.GONE : View.VISIBLE);
		}
		showView(solutionsLabel);

		getSupportLoaderManager().restartLoader(0, null, ticketsCallbacks);

		boolean isSSOEnabled = getSettings().isExternalSupportEnabled();
		// A sync runs only without external support, and its progress bar is hidden later by
		// updateListState.
		if (!isSSOEnabled) {
			SyncRequest request = new SyncRequest();
			request.setForceSync(true);
			Dispatcher.dispatch(this, request);
			showProgress();
		}
	}
}
