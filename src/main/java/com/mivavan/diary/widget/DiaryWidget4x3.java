/*
 * Drives the 4x3 widget. Each instance shows one item of a chosen diary, and DbHelper holds a row
 * per instance with its widget id, diary id and current item position. Each static entry point
 * picks a set of instances: all placed ones, those bound to a diary, or those bound to a given
 * item's diary. The last of these first stores the item's index as the current position. Each
 * picked instance is rendered by its own UpdateWidget4x3Type1 task. Removing an instance deletes
 * its row.
 */
package com.mivavan.diary.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.mivavan.diary.R;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.Widget44Infor;

import java.util.ArrayList;

public class DiaryWidget4x3 extends AppWidgetProvider {

	/**
	 * Deletes the stored row for each removed instance before super runs, so later by-diary
	 * refreshes no longer find it.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		DbHelper dbHelper = DbHelper.getInstance(context);
		for (int appWidgetId : appWidgetIds)
			dbHelper.deleteWidgetInformation(appWidgetId);
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The host's id list is not used; every instance of this provider is re-rendered.
		updateAllWidget43(context);

	}

	public static void updateAllWidget43(Context context) {
		ComponentName componentName = new ComponentName(
				context.getApplicationContext(), DiaryWidget4x3.class);
		int[] appWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(componentName);
		for (int widgetId : appWidgetIds) {
			updateWidget4x3ById(context, widgetId);
		}
	}

	/**
	 * Re-renders the instances whose stored row points at diaryId and keeps their stored
	 * positions; with no such rows nothing happens.
	 */
	public static void updateWidget4x3ByDiaryId(Context context, long diaryId) {
		DbHelper dbHelper = DbHelper.getInstance(context);
		ArrayList<Widget44Infor> widget44Infors = dbHelper
				.getWidgetHaveDiary(diaryId);
		for (Widget44Infor widget44Infor : widget44Infors) {
			updateWidget4x3ById(context, widget44Infor._widget_id);
		}
	}

	public static void updateWidget4x3ByDiaryId(Context context, long diaryId,
			long newDiaryItemId) {
		DbHelper dbHelper = DbHelper.getInstance(context);
		ArrayList<Widget44Infor> widget44Infors = dbHelper
				.getWidgetHaveDiary(diaryId);
		Diary diary = DbHelper.getInstance(context).getDiaryById(diaryId, true);
		// Defaults to 0 when the id is absent. The scan does not stop early, so a repeated id
		// would yield its later index. Example: item ids 5, 8, 12 with newDiaryItemId 12 give 2.
		int currentDiaryItem = 0;
		for (int i = 0; i < diary.getArrayListDiaryItem().size(); i++) {
			if (diary.getArrayListDiaryItem().get(i).getId() == newDiaryItemId)
				currentDiaryItem = i;
		}
		for (Widget44Infor widget44Infor : widget44Infors) {
			updateWidget4x3WithCurrentItem(context, widget44Infor._widget_id,
					currentDiaryItem);
		}
	}

	public static void updateWidget4x3ByDiaryItemId(Context context,
			long diaryItemId) {
		// A null context, or an item id the database returns nothing for, ends the call without
		// touching any widget.
		if (context != null) {
			DiaryItem diaryItem = DbHelper.getInstance(context)
					.getDiaryItemByDiaryItemId(diaryItemId, false);
			if (diaryItem != null) {
				long diaryId = diaryItem.getIdDiary();
				updateWidget4x3ByDiaryId(context, diaryId, diaryItemId);
			}
		}
	}

	/**
	 * Each call starts a new task, and the views reach the host only after the task returns
	 * non-null views.
	 */
	public static void updateWidget4x3ById(Context context,
			final int appWidgetId) {
		UpdateWidget4x3Type1 type1 = new UpdateWidget4x3Type1(context,
				appWidgetId);
		type1.execute();
	}

	public static void updateWidget4x3WithCurrentItem(Context context,
			int appWidgetId, int currentDiaryItem) {
		// The position is written to the row first because the task reads the row itself to choose
		// which item to render.
		DbHelper.getInstance(context).updateWidgetInforCurrentItem(appWidgetId,
				currentDiaryItem);
		updateWidget4x3ById(context, appWidgetId);
	}

	/**
	 * Shows the image frame that the task hides by default and puts the poster bitmap in it.
	 */
	public static void setBitmapToImg(RemoteViews remoteViews, Bitmap bitmap) {
		remoteViews.setViewVisibility(R.id.frameImgWidget44, View.VISIBLE);
		remoteViews.setImageViewBitmap(R.id.imgPhotoDiaryWidget44, bitmap);
	}

}
