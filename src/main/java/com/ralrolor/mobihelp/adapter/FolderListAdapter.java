package com.ralrolor.mobihelp.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The articles of an open folder (or of a search), one title a row; item ids are article ids.
 */
public class FolderListAdapter extends ArrayAdapter<ContentValues> {

	public FolderListAdapter(Context context, List articles) {
		super(context, android.R.layout.simple_list_item_1, articles);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getAsLong("_id");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getAsString("title"));
		return view;
	}
}
