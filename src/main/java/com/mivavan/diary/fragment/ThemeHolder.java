/*
 * Holds the views of one row in the theme list so they are looked up only once. The holder stores
 * itself as the row's view tag, which lets code that has only the view get the holder back, and
 * ThemeManager styles the row as soon as it is built.
 */
package com.mivavan.diary.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.theme.ThemeManager;

public class ThemeHolder extends RecyclerView.ViewHolder {
	public final ImageView mImageView;
	public TextView mButton;
	public final Button mButton_Custom;
	public View mViewLayout, mView;
	public View mBottomDecor = null;

	public ThemeHolder(View view) {
		super(view);
		mView = view;
		mViewLayout = view.findViewById(R.id.layout_background);
		// The default-theme view is cast to Button but kept in a TextView field.
		mButton = (Button) view.findViewById(R.id.default_theme);
		mImageView = (ImageView) view.findViewById(R.id.img_photo);
		mButton_Custom = (Button) view.findViewById(R.id.custom_theme);
		mBottomDecor = view.findViewById(R.id.decor);
		mView.setTag(this);

		ThemeManager.get().applyTimelineAds(this);
	}
}
