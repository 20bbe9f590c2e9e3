/*
 * Lists the user's support tickets from a TicketLoader and opens a ticket's conversation or the
 * feedback screen. onCreate builds an empty TicketCursorAdapter and starts a ticket sync, and each
 * onResume restarts loader 1. Results flow through onLoadFinished to onCursorLoaded, which toggles
 * the list and empty view, hands the loader's ticket info to the adapter and swaps in the cursor.
 * The empty view and the Contact Us item both open FeedbackActivity.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.adapter.TicketCursorAdapter;
import com.ralrolor.mobihelp.loader.TicketLoader;
import com.ralrolor.mobihelp.util.AppSettings;
import com.ralrolor.mobihelp.util.MobihelpUtils;

public class TicketListActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks {

	private TicketCursorAdapter adapter;
	private ListView listView;

	private View emptyView;

	private AppSettings settings;
	/**
	 * Listener objects get this activity so their clicks can call back into it.
	 */
	AdapterView.OnItemClickListener itemClickListener = new TicketItemClickListener(this);

	View.OnClickListener feedbackClickListener = new FeedbackClickListener(this);

	private void setListVisibility(int visibility) {
		if (getListView() != null) {
			getListView().setVisibility(visibility);
		}
	}

	/**
	 * true shows the list and hides the empty view; false does the reverse.
	 */
	private void showTickets(boolean status) {
		if (status) {
			setListVisibility(View.VISIBLE);
			setEmptyVisibility(View.GONE);
		}
		else {
			setListVisibility(View.GONE);
			setEmptyVisibility(View.VISIBLE);
		}
	}

	private void setEmptyVisibility(int visibility) {
		if (getEmptyView() != null) {
			getEmptyView().setVisibility(visibility);
		}
	}

	final void openFeedback() {
		startActivity(new Intent(this, FeedbackActivity.class));
	}

	protected ListView getListView() {
		if (listView == null) {
			listView = (ListView) findViewById(R.id.list);
		}
		return listView;
	}

	/**
	 * ConversationActivity must read these exact keys, including "tickt_time"; the id is passed as
	 * a string.
	 */
	public void openConversation(long id, String subject, String createdAt) {
		Intent intent = new Intent(this, ConversationActivity.class);
		intent.putExtra("ticket_id", Long.toString(id));
		intent.putExtra("ticket_desc", subject);
		intent.putExtra("tickt_time", createdAt);
		startActivity(intent);
	}

	public void onCursorLoaded(Loader cursorLoader, Cursor cursor) {
		// A null cursor leaves visibility as it was; zero rows shows the empty view instead of the
		// list.
		if (cursor != null) {
			if (cursor.getCount() == 0)
				showTickets(false);
			else
				showTickets(true);
		}

		// Ticket info is handed to the adapter before swapCursor, so the rows bound for the new
		// cursor see it.
		if (adapter != null && adapter instanceof TicketCursorAdapter && cursorLoader instanceof TicketLoader) {
			TicketLoader loader = (TicketLoader) cursorLoader;
			((TicketCursorAdapter) adapter).setTicketInfo(loader.getTicketInfo());
		}
		adapter.swapCursor(cursor);
	}

	protected View getEmptyView() {
		if (emptyView == null) {
			emptyView = findViewById(R.id.empty);
		}
		return emptyView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new AppSettings(this);

		boolean isNativeSupport = settings.isExternalSupportEnabled();
		if (isNativeSupport) {
			MobihelpUtils.openExternalSupport(this);
			finish();
		}

		setContentView(R.layout.mobihelp_activity_ticket_list);
		MobihelpUtils.setActivityTitle(this, R.string.mobihelp_activity_title_tickets_list);
		MobihelpUtils.setupActionBar(this);
		// Built with no cursor and no ticket info; both arrive in onCursorLoaded.
		adapter = new TicketCursorAdapter(this, null, 0, null);
		if (getListView() != null) {
			getListView().setAdapter(adapter);
			getListView().setOnItemClickListener(itemClickListener);
		}
		if (getEmptyView() != null) {
			// The empty view stays hidden until the first load decides, and clicking it opens
			// feedback.
			getEmptyView().setVisibility(View.GONE);
			getEmptyView().setOnClickListener(feedbackClickListener);
		}
		MobihelpUtils.startTicketSync(getApplicationContext());
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Every id gets a TicketLoader; only id 1 is used, from onResume.
		return new TicketLoader(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mobihelp_ticket_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			if (NavUtils.getParentActivityName(this) == null) {
				super.onBackPressed();
			}
			else {
				NavUtils.navigateUpFromSameTask(this);
			}
		}
		else if (item.getItemId() == R.id.mobihelp_menu_item_contact_us) {
			openFeedback();
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// restartLoader drops any earlier loader and builds a new one through onCreateLoader, so
		// the list is requeried each time the activity returns to the front.
		getSupportLoaderManager().restartLoader(1, null, this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
