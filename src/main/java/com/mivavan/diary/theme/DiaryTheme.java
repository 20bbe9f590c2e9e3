/*
 * Contract for a diary theme: implementations paint backgrounds, text colors, headers, timeline
 * cards and the toolbar, and supply drawables, style and color-scheme ids and an editor template
 * for the rest of the app to use.
 */
package com.mivavan.diary.theme;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mivavan.diary.fragment.ThemeHolder;
import com.mivavan.diary.fragment.ViewHolder;

public interface DiaryTheme {
	public void applyBackground(View view);

	public void setBackGroundDrawerMain(View view);

	/**
	 * Varargs, so one call can color several text views with the same theme color.
	 */
	public void applyColorPrimaryText(TextView... tv);

	public void applyColorsecondaryText(TextView... tv);

	public void applyCardBg(View view);

	public void applyHeaderBackground(View view);

	public void applyHeaderDecor(View view);

	public int getStyle();

	public void applyEditorBackground(View view);

	public Drawable getMainBg();

	public Drawable getActionBarBg();

	public String genEditorTemplate();

	public int getColorScheme();
	public int getThemeStyle();
	public int getEditorThemeStyle();
	public void applyTimelineAds(ThemeHolder holder);

	public void applyTimelineCard(ViewHolder holder);

	public void appyToolbar(Toolbar toolbar);
	public void resetTheme();
	public int getCurrentThemeColor();
}
