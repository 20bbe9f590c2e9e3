package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Map;

/**
 * Rows of the tickets cursor: subject (sanitized HTML text), and the last activity time below it
 * with the count of unread support replies (ticket info: ticket id to count).
 */
public class TicketCursorAdapter extends SimpleCursorAdapter {

	private Map<Long, Integer> ticketInfo;

	public TicketCursorAdapter(Context context, Cursor cursor, int flags, Map<Long, Integer> ticketInfo) {
		super(context, android.R.layout.simple_list_item_2, cursor, new String[] { "subject", "updated_at" },
				new int[] { android.R.id.text1, android.R.id.text2 }, flags);
		this.ticketInfo = ticketInfo;
	}

	public void setTicketInfo(Map<Long, Integer> ticketInfo) {
		this.ticketInfo = ticketInfo;
	}

	@Override
	public void setViewText(TextView view, String text) {
		view.setText(Html.fromHtml(text));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		Integer unread = ticketInfo == null ? null : ticketInfo.get(cursor.getLong(cursor.getColumnIndex("_id")));
		if (unread != null && unread > 0) {
			((TextView) view.findViewById(android.R.id.text2)).append("  (" + unread + ")");
		}
	}
}
