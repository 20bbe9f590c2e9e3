package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * The articles (rows _id, title) of one solution folder, or with a query the articles whose title
 * or text contains it.
 */
public class FolderLoader extends StoreLoader<List> {

	private final String folderId;
	private final String query;

	public FolderLoader(Context context, String folderId, String query) {
		super(context, null);
		this.folderId = folderId;
		this.query = query;
	}

	@Override
	List load(SQLiteDatabase db) {
		if (query != null) {
			String like = "%" + query + "%";
			return rows(db.rawQuery("SELECT _id, title FROM articles WHERE title LIKE ? OR description LIKE ? ORDER BY title", new String[] { like, like }));
		}
		return rows(db.rawQuery("SELECT _id, title FROM articles WHERE folder_id = ? ORDER BY position", new String[] { folderId }));
	}
}
