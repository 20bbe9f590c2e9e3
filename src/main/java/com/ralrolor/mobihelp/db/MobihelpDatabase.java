/*
 * Keeps one process-wide SQLite helper over four tables and writes server JSON into them.
 * saveSolutions swaps the whole set of folders and articles in one transaction, and skips the work
 * when the JSON text equals the last one it committed. saveTicket upserts one ticket and adds only
 * the notes it has not seen. Both methods are synchronized on the single instance that get
 * returns, and each announces a change on its URI so watchers reload.
 */
package com.ralrolor.mobihelp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The helpdesk's local store: solution folders and articles as last synced, the user's tickets and
 * their conversation (notes; incoming = written by support, read = seen in the conversation).
 * Changes are announced on SOLUTIONS and TICKETS, which the loaders watch.
 */
public class MobihelpDatabase extends SQLiteOpenHelper {

	public static final Uri SOLUTIONS = Uri.parse("content://com.ralrolor.mobihelp/solutions");
	public static final Uri TICKETS = Uri.parse("content://com.ralrolor.mobihelp/tickets");

	private static MobihelpDatabase instance;
	/**
	 * Text of the last folders array committed, held only in memory. It is null until the first
	 * save, so the first save in a process always rewrites the tables.
	 */
	private String solutions;
	private final Context context;

	private MobihelpDatabase(Context context) {
		super(context, "mobihelp.db", null, 1);
		this.context = context;
	}

	public static synchronized MobihelpDatabase get(Context context) {
		if (instance == null) {
			// The application context is kept so the singleton does not hold on to whichever
			// component first asked for it.
			instance = new MobihelpDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY, title TEXT, description TEXT, position INTEGER)");
		db.execSQL("CREATE TABLE articles (_id INTEGER PRIMARY KEY, folder_id INTEGER, title TEXT, description TEXT, position INTEGER)");
		db.execSQL("CREATE TABLE tickets (_id INTEGER PRIMARY KEY, subject TEXT, description TEXT, created_at TEXT, updated_at TEXT)");
		db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, ticket_id INTEGER, body TEXT, incoming INTEGER, created_at TEXT, read INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Replaces the solutions with the folders (each with its articles) the server sent, if they differ. */
	public synchronized void saveSolutions(JSONArray folders) {
		// Only identical JSON text counts as unchanged, and then nothing is rewritten or
		// announced. The same data in another key order is rewritten.
		if (folders.toString().equals(solutions)) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Both tables are cleared first, so entries the server dropped disappear. A failure
			// midway rolls back to the old content.
			db.delete("folders", null, null);
			db.delete("articles", null, null);
			for (int i = 0; i < folders.length(); i++) {
				JSONObject folder = folders.optJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("_id", folder.optLong("id"));
				values.put("title", folder.optString("name"));
				values.put("description", folder.optString("description"));
				// Records the server's order for the position sort; for example, the third folder
				// gets 2.
				values.put("position", i);
				db.insert("folders", null, values);
				JSONArray articles = folder.optJSONArray("articles");
				// A folder without an articles array gets no articles.
				for (int j = 0; articles != null && j < articles.length(); j++) {
					JSONObject article = articles.optJSONObject(j);
					values = new ContentValues();
					values.put("_id", article.optLong("id"));
					values.put("folder_id", folder.optLong("id"));
					values.put("title", article.optString("title"));
					values.put("description", article.optString("description"));
					values.put("position", j);
					db.insert("articles", null, values);
				}
			}
			db.setTransactionSuccessful();
			// Set only once the transaction is marked successful, so an exception leaves the cache
			// as it was and the next call tries again.
			solutions = folders.toString();
		} finally {
			db.endTransaction();
		}
		context.getContentResolver().notifyChange(SOLUTIONS, null);
	}

	/** Stores a ticket and its notes as the server sent them; true when anything was new. */
	public synchronized boolean saveTicket(JSONObject ticket) {
		SQLiteDatabase db = getWritableDatabase();
		long id = ticket.optLong("id");
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("subject", ticket.optString("subject"));
		values.put("description", ticket.optString("description"));
		values.put("created_at", ticket.optString("created_at"));
		values.put("updated_at", ticket.optString("updated_at"));
		// CONFLICT_IGNORE yields -1 when this _id already exists. The fields are then overwritten
		// below, but an overwrite alone does not count as a change.
		boolean changed = db.insertWithOnConflict("tickets", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
		if (!changed) {
			db.update("tickets", values, "_id = ?", new String[] { Long.toString(id) });
		}
		JSONArray notes = ticket.optJSONArray("notes");
		for (int i = 0; notes != null && i < notes.length(); i++) {
			JSONObject note = notes.optJSONObject(i);
			values = new ContentValues();
			values.put("_id", note.optLong("id"));
			values.put("ticket_id", id);
			values.put("body", note.optString("body"));
			values.put("incoming", note.optBoolean("incoming") ? 1 : 0);
			values.put("created_at", note.optString("created_at"));
			// Support notes start unread and the user's own start read, so only support replies
			// add to unread counts.
			values.put("read", note.optBoolean("incoming") ? 0 : 1);
			// Stored notes are left as they are and keep their read flag. For example, with 3
			// notes stored and 4 sent, only the fourth is inserted, and that turns changed true.
			changed |= db.insertWithOnConflict("notes", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
		}
		// These writes run without a transaction, and the notice goes out only when a ticket or
		// note was new.
		if (changed) {
			context.getContentResolver().notifyChange(TICKETS, null);
		}
		return changed;
	}
}
