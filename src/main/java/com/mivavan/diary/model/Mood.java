/*
 * Holds one mood choice: its icon, resource id and name, id and display name.
 */
package com.mivavan.diary.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mivavan.diary.R;

public class Mood {

	public Drawable mIcon;
	public int mIconResId;
	public String mIconResName;
	public int mId;
	public String mName;

	public String getFeeling(Context context){
		// Prefixes the localized "feeling" string, separated by one space.
		return context.getString(R.string.feeling)+" "+mName;
	}
}
