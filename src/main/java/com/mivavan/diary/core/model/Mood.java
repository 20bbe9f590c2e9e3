/*
 * Holds a mood's id, name and icon as a resource name, resource id or drawable. It builds a label
 * by joining the localized feeling string and the name with a space.
 */
package com.mivavan.diary.core.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mivavan.diary.core.R;

public class Mood {
    public int mId;
    public String mName;
    public String mIconResName;
    public Drawable mIcon;
    public int mIconResId;

    public String getFeeling(Context context){
        return context.getString(R.string.feeling)+" "+mName;
    }
}
