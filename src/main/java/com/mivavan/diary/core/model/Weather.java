/*
 * Plain holder for one weather choice: id, name, and its icon as drawable, resource id or resource
 * name.
 */
package com.mivavan.diary.core.model;

import android.graphics.drawable.Drawable;

public class Weather {
	public int mId;
	public String mName;
	public Drawable mIcon;
	public int mIconResId;
	public String mIconResName;
}
