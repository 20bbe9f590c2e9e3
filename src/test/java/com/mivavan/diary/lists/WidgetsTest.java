/*
 * Places home-screen widgets through ShadowAppWidgetManager and checks the views they render, the
 * activities their buttons start and the widget rows DbHelper keeps. Most tests call
 * ListsTest.start() first so that a present diary exists. Premium state is switched with
 * PaidForTest, and the @After method calls set() with no arguments so no purchase carries over to
 * the next test. Widget updates are asynchronous, so waitFor polls until the rendered text
 * changes.
 */
package com.mivavan.diary.lists;

import static com.mivavan.diary.lists.ListsTest.idle;
import static com.mivavan.diary.lists.ListsTest.present;
import static com.mivavan.diary.lists.ListsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v7.PaidForTest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.TestApp;
import com.mivavan.diary.activity.PickDiaryActivity;
import com.mivavan.diary.activity.PremiumActivity;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.Widget44Infor;
import com.mivavan.diary.editor.EditorActivity;
import com.mivavan.diary.widget.DiaryWidget2x1;
import com.mivavan.diary.widget.DiaryWidget4x3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets as the launcher places, configures and taps them. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = TestApp.class)
public class WidgetsTest {
    /**
     * Shadow of the application's widget manager: createWidget places a widget with the given
     * provider and layout, and getViewFor returns the view rendered for that id.
     */
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

    @After
    public void unpay() {
        PaidForTest.set();
    }

    String text(int widgetId, int viewId) {
        TextView v = (TextView) widgets.getViewFor(widgetId).findViewById(viewId);
        // Returns null when the view is not VISIBLE, so a hidden field is not mistaken for text.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void widget2x1ShowsThePresentDiaryAndOpensANewPhotoEntry() {
        ListsTest.start();
        int id = widgets.createWidget(DiaryWidget2x1.class, R.layout.widget_diary_2x1);
        // The 2x1 widget names the present diary.
        assertEquals(DbHelper.getInstance(RuntimeEnvironment.getApplication()).getDiaryById(present(), false).getTitle(),
                text(id, R.id.txtNameDiaryWidget21Type1));
        widgets.getViewFor(id).findViewById(R.id.linearNewDiaryPhotoType1).performClick();
        idle();
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The photo button opens the editor with action 99 and EXTRA_EDIT true.
        assertEquals(99, editor.getIntExtra("_key_action", 0));
        assertTrue(editor.getBooleanExtra("EXTRA_EDIT", false));
    }

    @Test
    public void widget4x3IsRefusedUnpaid() {
        ListsTest.start();
        int id = widgets.createWidget(DiaryWidget4x3.class, R.layout.widget_diary_4x3);
        PickDiaryActivity pick = Robolectric.buildActivity(PickDiaryActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Without premium, the picker finishes at once with RESULT_CANCELED, starts
        // PremiumActivity and saves no widget row.
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
        assertEquals(PremiumActivity.class.getName(), shadowOf(pick).getNextStartedActivity().getComponent().getClassName());
        assertNull(DbHelper.getInstance(pick).getWidgetInforById(id));
    }

    @Test
    public void removedWidgetsForgetTheirDiaries() {
        DbHelper db = DbHelper.getInstance(RuntimeEnvironment.getApplication());
        // Inserts rows for widget ids 7 and 8, both on diary 1 at position 0. onDeleted with both
        // ids must remove both.
        for (int id = 7; id <= 8; id++) {
            Widget44Infor info = new Widget44Infor();
            info._widget_id = id;
            info._diary_id = 1;
            info._current_diary_item = 0;
            db.insertWidgetInformation(info);
        }
        new DiaryWidget4x3().onDeleted(RuntimeEnvironment.getApplication(), new int[]{7, 8});
        assertNull(db.getWidgetInforById(7));
        assertNull(db.getWidgetInforById(8));
    }

    @Test
    public void widget4x3PagesWithinBoundsAndFollowsASavedEntry() {
        ListsTest.start();
        DbHelper db = DbHelper.getInstance(RuntimeEnvironment.getApplication());
        Diary diary = new Diary(true);
        diary.setTitle("Garden");
        // The id returned by insertDiary is stored on the object so that add() and the picker
        // match below compare against it.
        diary.setId(db.insertDiary(diary));
        String[] titles = {"Newest", "Older"};
        // Creation times 2000 and 1000 make "Newest" index 0 and "Older" index 1 in newest-first
        // order.
        for (int i = 0; i < 2; i++) add(db, diary, titles[i], 2000 - i * 1000);
        // Buying "iap_premium" lets the picker configure the 4x3 widget.
        PaidForTest.set("iap_premium");
        int id = widgets.createWidget(DiaryWidget4x3.class, R.layout.widget_diary_4x3);
        PickDiaryActivity pick = Robolectric.buildActivity(PickDiaryActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ListView list = (ListView) pick.findViewById(R.id.listDiariesPickDiaryActivity);
        for (int i = 0; i < list.getCount(); i++)
            if (((Diary) list.getItemAtPosition(i)).getId() == diary.getId()) shadowOf(list).performItemClick(i);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        waitFor(() -> "Newest".equals(text(id, R.id.txtTitleDiaryItemWidget44)));
        assertEquals("Garden", text(id, R.id.txtNameDiaryWidget44));

        // Each step pairs a button with the expected _current_diary_item. Back at index 0 stays 0,
        // next goes to 1, next at the last of two entries stays 1, and back returns to 0.
        int[][] steps = {{R.id.imgBackWidget44, 0}, {R.id.imgNextWidget44, 1}, {R.id.imgNextWidget44, 1}, {R.id.imgBackWidget44, 0}};
        for (int[] step : steps) {
            widgets.getViewFor(id).findViewById(step[0]).performClick();
            idle();
            assertEquals(step[1], db.getWidgetInforById(id)._current_diary_item);
            waitFor(() -> titles[step[1]].equals(text(id, R.id.txtTitleDiaryItemWidget44)));
        }

        // At 1500 the new entry sorts between 2000 and 1000, giving the order Newest, Just saved,
        // Older. The widget must therefore move to it at index 1.
        add(db, diary, "Just saved", 1500);
        waitFor(() -> "Just saved".equals(text(id, R.id.txtTitleDiaryItemWidget44)));
        assertEquals(1, db.getWidgetInforById(id)._current_diary_item);
    }

    /**
     * Inserts into the given diary, not the present one, with only a title and a creation time.
     */
    static void add(DbHelper db, Diary diary, String title, long time) {
        DiaryItem item = new DiaryItem();
        item.setTitle(title);
        item.setTimeCreated(time);
        db.insertDiaryItem(item, diary.getId());
    }
}
