package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrolor.mobihelp.db.MobihelpDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * A cursor (_id, subject, description, created_at, updated_at) over the user's tickets, newest
 * activity first; getTicketInfo() maps ticket ids to their count of unread support replies.
 */
public class TicketLoader extends StoreLoader<Cursor> {

	private final Map<Long, Integer> ticketInfo = new HashMap<Long, Integer>();

	public TicketLoader(Context context) {
		super(context, MobihelpDatabase.TICKETS);
	}

	public Map<Long, Integer> getTicketInfo() {
		return ticketInfo;
	}

	@Override
	Cursor load(SQLiteDatabase db) {
		ticketInfo.clear();
		Cursor unread = db.rawQuery("SELECT ticket_id, COUNT(*) FROM notes WHERE incoming = 1 AND read = 0 GROUP BY ticket_id", null);
		while (unread.moveToNext()) {
			ticketInfo.put(unread.getLong(0), unread.getInt(1));
		}
		unread.close();
		return db.rawQuery("SELECT _id, subject, description, created_at, updated_at FROM tickets ORDER BY updated_at DESC, _id DESC", null);
	}
}
