package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrolor.mobihelp.db.MobihelpDatabase;

/**
 * A cursor (_id, title, description) over one solution article, or over the solution folders
 * (with folders = true) in the server's order.
 */
public class ArticleLoader extends StoreLoader<Cursor> {

	private final String articleId;

	public ArticleLoader(Context context, String articleId) {
		super(context, MobihelpDatabase.SOLUTIONS);
		this.articleId = articleId;
	}

	public ArticleLoader(Context context, boolean folders) {
		this(context, null);
	}

	@Override
	Cursor load(SQLiteDatabase db) {
		if (articleId == null) {
			return db.rawQuery("SELECT _id, title, description FROM folders ORDER BY position", null);
		}
		return db.rawQuery("SELECT _id, title, description FROM articles WHERE _id = ?", new String[] { articleId });
	}
}
