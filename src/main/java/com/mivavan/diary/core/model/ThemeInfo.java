/*
 * Caches the user's font and derived font sizing in one shared instance, built on the first get
 * and cleared by reset, after which the next get reads config and preferences again.
 */
package com.mivavan.diary.core.model;

import android.content.Context;

import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.R;
import com.mivavan.util.PrefUtils;

public class ThemeInfo {
	private static ThemeInfo info;
	
	public Font font;
	public float fontScale = 1;
	public float fontFactor;
	
	private ThemeInfo(Context context) {
		font = Config.get(context).getFont();
		try {
			// The font size preference is stored as text; a missing or unparsable value falls back
			// to a scale of 1.
			fontScale = Float.parseFloat(PrefUtils.getString(context, context.getString(R.string.key_font_size), "1"));
		} catch (Throwable th) {
			fontScale = 1;
		}
		
		// The resource is read in thousandths, then moved by a quarter of the scale's distance
		// from 1: resource 1000 with scale 1.4 gives 1.0 × (1 + 0.4 / 4) = 1.1.
		fontFactor = (context.getResources().getInteger(R.integer.font_factor) / 1000.0f);
		if (fontScale != 1) {
			fontFactor *= 1 + ((fontScale - 1) / 4);
		}
	}
	
	public static ThemeInfo get(Context context) {
		if (info == null) 
			info = new ThemeInfo(context);
		
		return info;
	}
	
	public static void reset() {
		info = null;
	}
}
