/*
 * Renders a home-screen widget that names the present diary and offers two new-entry buttons,
 * using one of two arrangements inside the shared widget_diary_2x1 layout. onUpdate, or any
 * outside caller of updateAllWidget2x1, walks every placed instance. With the API16 flag set, an
 * instance whose reported maximum width exceeds the width_widget_3x1 dimension gets Type2 and any
 * other gets Type1; without the flag Type1 is used. onAppWidgetOptionsChanged applies the same
 * width test to one resized instance. Both renderers read the theme from ThemeManager and the
 * title from DbHelper, build a fresh RemoteViews and push it whole through AppWidgetManager.
 */
package com.mivavan.diary.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.mivavan.diary.activity.MainActivity;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.service.WidgetReceiver;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.util.BitmapUtil;
import com.mivavan.diary.core.Config;

import java.util.Random;

public class DiaryWidget2x1 extends AppWidgetProvider {
	/**
	 * Set from onUpdate's context; the static render methods take their context as a parameter
	 * instead.
	 */
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Delegates unchanged to AppWidgetProvider, which routes widget broadcasts to the
		// callbacks below.
		super.onReceive(context, intent);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		// The size options bundle and its max-width key come from API 16, so without this flag
		// nothing is re-rendered here and only super runs.
		if (DiaryApplication.API16) {
			// A host width above the 3x1 dimension switches to the wider Type2 arrangement,
			// anything equal or below keeps Type1.
			int maxWidth = newOptions
					.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			// The dimension is cast to int, dropping any fraction: a dimension of 250.7 becomes
			// 250, so a max width of 251 picks Type2 and 250 picks Type1.
			if (maxWidth > ((int) context.getResources().getDimension(
					R.dimen.width_widget_3x1))) {
				updateWidget2x1ByIdType2(context, appWidgetId);
			} else {
				updateWidget2x1ByIdType1(context, appWidgetId);
			}
		}
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The ids passed in are not used for rendering; updateAllWidget2x1 asks AppWidgetManager
		// for every instance of this provider itself.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		mContext = context;
		updateAllWidget2x1(mContext);
	}

	/**
	 * Refreshes every 2x1 instance; DiaryWidgetUtil.updateAllWidget also comes here. The
	 * ComponentName selects only this provider's instances, and with none placed the loop does
	 * nothing.
	 */
	public static void updateAllWidget2x1(Context context) {
		ComponentName componentName = new ComponentName(
				context.getApplicationContext(), DiaryWidget2x1.class);
		int[] widget21Ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
				componentName);
		for (int i = 0; i < widget21Ids.length; i++) {
			if (DiaryApplication.API16) {
				// Same width rule as onAppWidgetOptionsChanged, so a full refresh keeps each
				// instance in the arrangement its current size calls for.
				Bundle info = AppWidgetManager
						.getInstance(context).getAppWidgetOptions(
								widget21Ids[i]);
				int maxWidth = info
						.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
				if (maxWidth > ((int) context.getResources().getDimension(
						R.dimen.width_widget_3x1))) {
					updateWidget2x1ByIdType2(context, widget21Ids[i]);
				} else {
					updateWidget2x1ByIdType1(context, widget21Ids[i]);
				}
			} else {
				updateWidget2x1ByIdType1(context, widget21Ids[i]);
			}
		}
	}

	/**
	 * Both frame visibilities are set on each call because the RemoteViews is built fresh and
	 * replaces the instance's previous views as a whole.
	 */
	public static void updateWidget2x1ByIdType1(Context context,
			int appWidgetId) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_diary_2x1);
		// init comes before get(), whose theme colour and action-bar drawable are read straight
		// after.
		ThemeManager.init(context);
		int themeColor = ThemeManager.get().getCurrentThemeColor();
		Drawable actionBarBg = ThemeManager.get().getActionBarBg();
		// getDiaryById's result is dereferenced at once, so the present-diary id from Config must
		// resolve to a Diary.
		long id = Config.get(context).getDiaryPresent();
		String diaryName = DbHelper.getInstance(context).getDiaryById(id, false)
				.getTitle();
		// A null or empty title falls back to the my_diary string.
		if (TextUtils.isEmpty(diaryName))
			diaryName = context.getString(R.string.my_diary);

		remoteViews.setViewVisibility(R.id.frameMainWidget21Type1, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.frameMainWidget21Type2, View.GONE);
		remoteViews.setTextViewText(R.id.txtNameDiaryWidget21Type1, diaryName);

		// Both buttons broadcast to WidgetReceiver and differ only in _key_action: 99 on the photo
		// button, 98 on the text button. KEY_CALL_FROM_WIDGET is 1 here and 2 in the 4x3 task's
		// intents.
		Intent intent = new Intent(context, WidgetReceiver.class);
		intent.putExtra("KEY_CALL_FROM_WIDGET", 1);
		intent.putExtra("_key_action", 99);
		// Each PendingIntent gets a random request code. PendingIntent matching ignores extras, so
		// with a shared request code the two receiver intents would resolve to one PendingIntent.
		remoteViews.setOnClickPendingIntent(
				R.id.linearNewDiaryPhotoType1,
				PendingIntent.getBroadcast(context, new Random().nextInt(),
						intent, 0));

		intent = new Intent(context, WidgetReceiver.class);
		intent.putExtra("KEY_CALL_FROM_WIDGET", 1);
		intent.putExtra("_key_action", 98);
		remoteViews.setOnClickPendingIntent(
				R.id.linearNewDiaryTextType1,
				PendingIntent.getBroadcast(context, new Random().nextInt(),
						intent, 0));
		// Without an action-bar drawable the area is painted in the solid theme colour and the
		// image is hidden. With one, the background goes transparent and the drawable, converted
		// to a bitmap, shows in the image view.
		if (actionBarBg == null) {
			remoteViews.setInt(R.id.linearMainWidget21Type1,
					"setBackgroundColor", themeColor);
			remoteViews.setViewVisibility(R.id.imgMainWidget21Type1, View.GONE);

		} else {
			remoteViews.setInt(R.id.linearMainWidget21Type1,
					"setBackgroundColor", Color.TRANSPARENT);
			remoteViews.setViewVisibility(R.id.imgMainWidget21Type1,
					View.VISIBLE);
			remoteViews.setImageViewBitmap(R.id.imgMainWidget21Type1,
					BitmapUtil.drawableToBitmap(actionBarBg));
		}

		// Tapping the diary name opens MainActivity with no extras.
		Intent intent2 = new Intent(context, MainActivity.class);
		remoteViews.setOnClickPendingIntent(
				R.id.txtNameDiaryWidget21Type1,
				PendingIntent.getActivity(context, new Random().nextInt(),
						intent2, 0));
		AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,
				remoteViews);
	}

	/**
	 * Mirrors Type1 on the Type2 view ids, with the frame visibilities swapped; the button intents
	 * here carry only _key_action 99 and 98.
	 */
	public static void updateWidget2x1ByIdType2(Context context,
			int appWidgetId) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_diary_2x1);
		ThemeManager.init(context);
		int themeColor = ThemeManager.get().getCurrentThemeColor();
		Drawable actionBarBg = ThemeManager.get().getActionBarBg();
		long id = Config.get(context).getDiaryPresent();
		String diaryName = DbHelper.getInstance(context).getDiaryById(id, false)
				.getTitle();
		if (TextUtils.isEmpty(diaryName))
			diaryName = context.getString(R.string.my_diary);
		// The reverse of Type1's visibilities, so switching arrangement on resize needs only a
		// re-render.
		remoteViews.setViewVisibility(R.id.frameMainWidget21Type1, View.GONE);
		remoteViews.setViewVisibility(R.id.frameMainWidget21Type2, View.VISIBLE);
		remoteViews.setTextViewText(R.id.txtNameDiaryWidget21Type2, diaryName);
		Intent intent = new Intent(context, WidgetReceiver.class);
		intent.putExtra("_key_action", 99);
		remoteViews.setOnClickPendingIntent(
				R.id.linearNewDiaryPhotoType2,
				PendingIntent.getBroadcast(context, new Random().nextInt(),
						intent, 0));

		intent = new Intent(context, WidgetReceiver.class);
		intent.putExtra("_key_action", 98);
		remoteViews.setOnClickPendingIntent(
				R.id.linearNewDiaryTextType2,
				PendingIntent.getBroadcast(context, new Random().nextInt(),
						intent, 0));
		if (actionBarBg == null) {
			remoteViews.setInt(R.id.linearMainWidget21Type2,
					"setBackgroundColor", themeColor);
			remoteViews.setViewVisibility(R.id.imgMainWidget21Type2, View.GONE);

		} else {
			remoteViews.setInt(R.id.linearMainWidget21Type2,
					"setBackgroundColor", Color.TRANSPARENT);
			remoteViews.setViewVisibility(R.id.imgMainWidget21Type2,
					View.VISIBLE);
			remoteViews.setImageViewBitmap(R.id.imgMainWidget21Type2,
					BitmapUtil.drawableToBitmap(actionBarBg));
		}
		Intent intent2 = new Intent(context, MainActivity.class);
		remoteViews.setOnClickPendingIntent(
				R.id.txtNameDiaryWidget21Type2,
				PendingIntent.getActivity(context, new Random().nextInt(),
						intent2, 0));
		AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,
				remoteViews);
	}
}
