/*
 * Reads the tapped row's subject and creation time from the list's Cursor and opens its
 * conversation with the row id.
 */
package com.ralrolor.mobihelp.activity;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the conversation of the ticket tapped in the list.
 */
class TicketItemClickListener implements AdapterView.OnItemClickListener {

	private final TicketListActivity activity;

	TicketItemClickListener(TicketListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item at a position is the list's Cursor, so the values read belong to the tapped
		// row.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		activity.openConversation(id, cursor.getString(cursor.getColumnIndex("subject")), cursor.getString(cursor.getColumnIndex("created_at")));
	}
}
