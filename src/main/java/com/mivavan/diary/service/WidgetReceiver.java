/*
 * Handles broadcasts from the diary home-screen widgets, and an int extra picks what to do. Source
 * 1, which is also used when the extra is absent, opens the editor with the widget's action.
 * Source 2 moves the 4x3 widget through one diary's items: it shifts the current index by one step
 * and asks the widget to redraw at that index. No state is kept between broadcasts, because the
 * widget sends the current index in each intent.
 */
package com.mivavan.diary.service;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.editor.EditorActivity;
import com.mivavan.diary.widget.DiaryWidget4x3;

public class WidgetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 1 = call from the 4x2 widget, 2 = call from the 4x4 widget
        int callFrom = intent.getIntExtra("KEY_CALL_FROM_WIDGET", 1);

        if (callFrom == 1) {
            // When the widget sent no action, the default 98 is passed on unchanged to the editor.
            final int action = intent.getIntExtra("_key_action", 98);
            Intent intentcam = new Intent(context, EditorActivity.class);
            // The flag is needed because a receiver's context has no task to start an activity
            // into.
            intentcam.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentcam.putExtra("EXTRA_DIARY_ITEM_ID", -1);
            intentcam.putExtra("_key_action", action);
            intentcam.putExtra("EXTRA_EDIT", true);
            context.startActivity(intentcam);

        } else if (callFrom == 2) {
            long diaryId = intent.getLongExtra("KEY_WIDGET_44_DIARY_ID", -1);
            if (diaryId == -1) {
                return;
            }
            int action = intent.getIntExtra("_key_action", -1);
            // 96 = next item, 97 = previous item
            if (action == 96 || action == 97) {
                // The index is clamped to the item list. With 3 items, current 2 plus "next" stays
                // 2, and current 0 plus "previous" stays 0.
                int current = intent.getIntExtra("KEY_WIDGET_44_CURRENT_ITEM", 0);

                // The diary is loaded only to learn its item count, and that count bounds the
                // "next" step.
                Diary diary = DbHelper.getInstance(context).getDiaryById(diaryId, true);
                int widgetId = intent.getIntExtra("KEY_WIDGET_44_ID", AppWidgetManager.INVALID_APPWIDGET_ID);
                if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    return;
                }

                if (action == 97) {
                    if (current - 1 >= 0) {
                        current--;
                    }
                } else if (action == 96) {
                    if (current + 1 < diary.getArrayListDiaryItem().size()) {
                        current++;
                    }
                }

                // Called even when the index did not change, so the widget is redrawn at the same
                // item.
                DiaryWidget4x3.updateWidget4x3WithCurrentItem(context, widgetId, current);
            }
        }

    }
}
