package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Rows of a solutions cursor: title, and the description below it.
 */
public class ArticleCursorAdapter extends SimpleCursorAdapter {

	public ArticleCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, android.R.layout.simple_list_item_2, cursor, new String[] { "title", "description" },
				new int[] { android.R.id.text1, android.R.id.text2 }, flags);
	}
}
