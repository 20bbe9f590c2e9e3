package com.ralrolor.mobihelp.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;

import java.util.List;

/**
 * The notes of a ticket: the text, and below it who wrote it and when; support's replies on the
 * left, the user's own on the right.
 */
public class ConversationAdapter extends ArrayAdapter<ContentValues> {

	public ConversationAdapter(Context context, List notes) {
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, notes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ContentValues note = getItem(position);
		boolean incoming = note.getAsInteger("incoming") == 1;
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		TextView info = (TextView) view.findViewById(android.R.id.text2);
		text.setText(Html.fromHtml(note.getAsString("body")));
		info.setText(getContext().getString(incoming ? R.string.mobihelp_label_support : R.string.mobihelp_label_you) + " " + note.getAsString("created_at"));
		int gravity = incoming ? Gravity.LEFT : Gravity.RIGHT;
		text.setGravity(gravity);
		info.setGravity(gravity);
		return view;
	}
}
