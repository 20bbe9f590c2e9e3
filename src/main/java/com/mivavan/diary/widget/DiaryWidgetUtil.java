/*
 * Refreshes every 2x1 widget instance; 4x3 widgets are not touched here.
 */
package com.mivavan.diary.widget;

import android.content.Context;

public class DiaryWidgetUtil {
	public static void updateAllWidget(Context context) {
		DiaryWidget2x1.updateAllWidget2x1(context);
	}
}
