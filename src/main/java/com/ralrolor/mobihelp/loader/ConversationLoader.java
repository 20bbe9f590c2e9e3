package com.ralrolor.mobihelp.loader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.content.Context;

import com.ralrolor.mobihelp.db.MobihelpDatabase;

import java.util.List;

/**
 * The conversation of one ticket (rows _id, body, incoming, created_at), oldest first; loading it
 * marks the support replies as read.
 */
public class ConversationLoader extends StoreLoader<List> {

	private final String ticketId;

	public ConversationLoader(Context context, String ticketId) {
		super(context, MobihelpDatabase.TICKETS);
		this.ticketId = ticketId;
	}

	@Override
	List load(SQLiteDatabase db) {
		String[] args = new String[] { String.valueOf(ticketId) };
		List<ContentValues> notes = rows(db.rawQuery("SELECT _id, body, incoming, created_at FROM notes WHERE ticket_id = ? ORDER BY created_at, _id", args));
		ContentValues read = new ContentValues();
		read.put("read", 1);
		db.update("notes", read, "ticket_id = ? AND read = 0", args);
		return notes;
	}
}
