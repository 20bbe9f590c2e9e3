package com.ralrolor.mobihelp.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.db.MobihelpDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the helpdesk's local store (small; read on the calling thread) and reads again whenever
 * the store announces a change of the watched part (none: read once). A cursor it handed out is
 * closed when a newer one replaces it.
 */
abstract class StoreLoader<D> extends Loader<D> {

	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private final Uri watched;
	private D data;

	StoreLoader(Context context, Uri watched) {
		super(context);
		this.watched = watched;
	}

	abstract D load(SQLiteDatabase db);

	static List<ContentValues> rows(Cursor cursor) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		while (cursor.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, row);
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	@Override
	protected void onStartLoading() {
		if (watched != null) {
			getContext().getContentResolver().registerContentObserver(watched, false, observer);
		}
		if (data == null || takeContentChanged()) {
			forceLoad();
		} else {
			deliverResult(data);
		}
	}

	@Override
	protected void onForceLoad() {
		D old = data;
		data = load(MobihelpDatabase.get(getContext()).getReadableDatabase());
		deliverResult(data);
		if (old instanceof Cursor && old != data) {
			((Cursor) old).close();
		}
	}

	@Override
	protected void onReset() {
		getContext().getContentResolver().unregisterContentObserver(observer);
		if (data instanceof Cursor) {
			((Cursor) data).close();
		}
		data = null;
	}
}
