/*
 * Shows the messages of one support ticket and lets the user reply. The ticket id and title come
 * from intent extras. A ConversationLoader with id 1 loads the messages into the conversations
 * list that backs the adapter, and each finished load dispatches a TicketRequest for the same
 * ticket. While the screen is resumed a RefreshTimer runs; it is started with 14000 ms in onResume
 * and cancelled in onPause. Clicks on the send image go to a SendClickListener built with this
 * activity.
 */
package com.ralrolor.mobihelp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.adapter.ConversationAdapter;
import com.ralrolor.mobihelp.loader.ConversationLoader;
import com.ralrolor.mobihelp.service.dispatcher.Dispatcher;
import com.ralrolor.mobihelp.service.model.TicketRequest;
import com.ralrolor.mobihelp.util.AppSettings;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.util.ArrayList;
import java.util.List;

public class ConversationActivity extends ActionBarActivity implements
		LoaderManager.LoaderCallbacks<List> {
	/**
	 * Shared with the adapter, so it is changed in place with clear and addAll and never replaced;
	 * notifyDataSetChanged follows each change.
	 */
	private List conversations = new ArrayList();
	private ConversationAdapter adapter;
	private ListView conversationList;
	/**
	 * Stays null when the launching intent lacks any of the three ticket extras.
	 */
	String ticketId;
	private String ticketDesc;
	private ImageView sendImage;
	EditText replyText;

	private CountDownTimer refreshTimer;
	private AppSettings preferences;

	/**
	 * Handles clicks on the send button.
	 */
	View.OnClickListener sendClickListener = new SendClickListener(this);

	/**
	 * True when the trimmed reply has text: " hi " gives true and "   " gives false. With no reply
	 * view it returns true.
	 */
	final boolean isReplyNotBlank() {

		if (replyText != null) {
			String body = replyText.getText().toString();
			if (body.trim().isEmpty()) {
			
				return false;
			} else {
				return true;
			}
		}

		return true;
	}

	void submitTicketRequest() {
		// Request Data
		TicketRequest ticketRequest = new TicketRequest();
		ticketRequest.setTicketId(ticketId);

		// Send request for Processing to Dispatcher
		Dispatcher.dispatch(this, ticketRequest);
	}

	/**
	 * Replaces the held timer with a new RefreshTimer given 300000 ms and timerTime for both
	 * remaining arguments, then starts it. onPause cancels only the timer held here.
	 */
	void startRefreshTimer(long timerTime) {

		refreshTimer = new RefreshTimer(this, 300000L, timerTime, timerTime);
		refreshTimer.start();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Reads the ticket id put into the Bundle in onCreate; the value may be null.
		return new ConversationLoader(this, args.getString("ticket_id"));
	}

	@Override
	public void onLoadFinished(Loader loader, List data) {
		updateConversations(loader, data);

	}

	@Override
	public void onLoaderReset(Loader arg0) {
		conversations.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Every load, including the first one started by initLoader, ends by dispatching a
	 * TicketRequest for ticketId.
	 */
	public void updateConversations(Loader loader, List data) {
		conversations.clear();
		conversations.addAll(data);
		adapter.notifyDataSetChanged();
		submitTicketRequest();

	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = new AppSettings(this);
		if (preferences.isAppDisabled()) {
			MobihelpUtils.showAppDisabledMessage(this);
			finish();
		}

		setContentView(R.layout.mobihelp_activity_conversation);

		MobihelpUtils.setupActionBar(this, 0);
		MobihelpUtils.setupWindow(this);

		conversationList = (ListView) findViewById(android.R.id.list);
		replyText = (EditText) findViewById(R.id.mobihelp_conversation_reply_text);
		// setBackground exists only from Jelly Bean on, and older releases use
		// setBackgroundDrawable, which is why NewApi lint is suppressed.
		if (MobihelpUtils.isJellyBeanOrAbove()) {
			replyText.setBackground(null);
		} else {
			replyText.setBackgroundDrawable(null);
		}

		sendImage = (ImageView) findViewById(R.id.mobihelp_conversation_send_image_view);
		sendImage.setOnClickListener(sendClickListener);

		Intent intent = getIntent();

		// All three extras, including the key spelled tickt_time, must be present before the id
		// and description are read. Otherwise only a debug line is logged and both stay null.
		if (intent.hasExtra("ticket_id") && intent.hasExtra("ticket_desc")
				&& intent.hasExtra("tickt_time")) {
			ticketId = intent.getStringExtra("ticket_id");
			ticketDesc = intent.getStringExtra("ticket_desc");
		} else {
			Log.d("MOBIHELP", "TicketID " + ticketId
					+ " Received for Processing without necessary Info");
		}

		adapter = new ConversationAdapter(this, conversations);

		conversationList.setAdapter(adapter);
		conversationList.setDivider(null);
		conversationList.setDividerHeight(10);

		Bundle args = new Bundle();
		args.putString("ticket_id", ticketId);
		getSupportLoaderManager().initLoader(1, args, this);

		// Setting Activity Title
		if (ticketDesc != null) {
			// The title is cut to at most 80 characters: a 120-character description shows its
			// first 80, and a 30-character one shows in full.
			int substringLength = ticketDesc.length() > 80 ? 80
					: ticketDesc.length();
			String actionBarTitle = ticketDesc.substring(0, substringLength);
			getSupportActionBar().setTitle(actionBarTitle);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Goes back when no parent activity is declared, and otherwise navigates up to the parent.
		if (item.getItemId() == android.R.id.home) {
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			if (NavUtils.getParentActivityName(this) == null) {
				super.onBackPressed();
			} else {

				NavUtils.navigateUpFromSameTask(this);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (refreshTimer != null)
			refreshTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts a fresh timer, matching the cancel in onPause.
		startRefreshTimer(14000L);
	}
}
