/*
 * Drives MainActivity under Robolectric through its drawer screens (timeline, calendar, tags and
 * atlas), its diary menu and a signed-in sync, and checks the rows, dialogs, toasts, started
 * activities and started services that result. Test data is written straight into DbHelper for the
 * present diary by entry(). A "load_data_diary_item" broadcast, or opening a drawer screen, then
 * makes the fragment read that data. Background work posts its results to the main looper, so
 * idle() and waitFor() pump that looper. shown() and row() force a tall layout so that rows exist
 * before their text is read. The signed-in test registers against the backend held in the static
 * server field and uses call() to block until each ResultListener reports.
 */
package com.mivavan.diary.lists;

import static com.mivavan.diary.Backend.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.c;
import com.google.android.gms.maps.j;
import com.google.android.gms.maps.model.Marker;
import com.mivavan.diary.R;
import com.mivavan.diary.TestApp;
import com.mivavan.diary.activity.DiarySharingManager;
import com.mivavan.diary.activity.IntroActivity;
import com.mivavan.diary.activity.MainActivity;
import com.mivavan.diary.activity.TagActivity;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.api.ApiHelper;
import com.mivavan.diary.core.api.ResultListener;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.editor.EditorActivity;
import com.mivavan.diary.fragment.AtlasFragment;
import com.mivavan.diary.fragment.CalendarFragment;
import com.mivavan.diary.fragment.DiaryFragmentV2;
import com.mivavan.diary.fragment.TagFragment;
import com.mivavan.diary.service.TaskService;
import com.wt.calendarcard.CardGridItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import com.mivavan.diary.Backend;

import server.DiaryServer;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Timeline, calendar, tags and atlas, each reached from MainActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = TestApp.class)
public class ListsTest {
    /**
     * Every DbHelper, Config and shadow lookup in these helpers goes through this Robolectric
     * application.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity start() {
        // setup() runs the activity through create, start and resume. Idling lets the work posted
        // during startup finish. The one activity queued at startup is then popped, so later
        // getNextStartedActivity checks only see what the test itself triggers.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps the main looper until done (background tasks post their results there). */
    static void waitFor(BooleanSupplier done) {
        // The deadline is ten seconds of wall-clock time because worker threads run for real. Each
        // turn advances the looper clock by 50 ms and sleeps 5 ms, which gives those threads time
        // to post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // When the deadline passes, the test fails here instead of looping forever.
            assertTrue("not in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static long present() {
        // The present diary's id scopes entry(), keys() and most lookups in these tests.
        return Config.get(app()).getDiaryPresent();
    }

    /**
     * Builds an entry with equal created and edited times and equal content and visible content.
     * Each given tag is added to the item's tag list before the insert, so the tags are stored
     * with it. Tests later compare the returned item's getId() with intent extras and DB rows.
     */
    static DiaryItem entry(String title, String content, long time, double lat, double lng, Tags... tags) {
        DiaryItem item = new DiaryItem();
        item.setTitle(title);
        item.setContent(content);
        item.setContent_visible(content);
        item.setTimeCreated(time);
        item.setTimeEdit(time);
        item.setLatitude(lat);
        item.setLongitude(lng);
        for (Tags t : tags) item.getArrayListTags().add(t);
        DbHelper.getInstance(app()).insertDiaryItem(item, present());
        return item;
    }

    static Fragment open(MainActivity main, int drawerItem) {
        // The drawer item is clicked and then the drawer-closed callback is called directly with a
        // null view. After idling, whatever fragment sits in content_frame is returned. The atlas
        // test uses this to see that no AtlasFragment appears before the location permission is
        // granted.
        main.findViewById(drawerItem).performClick();
        main.onAppDrawerClosed(null);
        idle();
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Walks the tree depth-first, the view itself first and then its children in index order,
     * collecting each view of the given type that passes p. The same list is filled and returned,
     * so calls can be nested and chained.
     */
    static <T extends View> List<T> views(View v, Class<T> type, Predicate<T> p, List<T> out) {
        if (type.isInstance(v) && p.test(type.cast(v))) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, p, out);
        return out;
    }

    /** Lays the list out tall enough for every row and returns its texts. */
    static List<String> shown(View root) {
        View list = root.findViewById(R.id.grid_view);
        // Measures and lays out the list at exactly 480 by 6000 px before reading it. Without this
        // pass, rows that were never bound would be missing from the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 6000);
        List<String> out = new ArrayList<String>();
        // Only visible, non-empty TextViews count, in tree order, so headers such as the
        // get_started text appear next to entry titles.
        for (TextView t : views(list, TextView.class, t -> t.isShown() && t.getText().length() > 0, new ArrayList<TextView>()))
            out.add(t.getText().toString());
        return out;
    }

    /** The list row (a child of the RecyclerView) showing this title. */
    static View row(View root, String title) {
        // shown() is called here only for its layout pass, so the children examined below are
        // freshly bound rows.
        shown(root);
        ViewGroup list = (ViewGroup) root.findViewById(R.id.grid_view);
        for (int i = 0; i < list.getChildCount(); i++)
            if (!views(list.getChildAt(i), TextView.class, t -> title.equals(t.getText().toString()), new ArrayList<TextView>()).isEmpty())
                return list.getChildAt(i);
        // The failure message lists everything shown to make the mismatch visible.
        throw new AssertionError("no row " + title + " in " + shown(root));
    }

    static Object field(Object o, String name) throws Exception {
        // Climbs from the runtime class toward Object so that private fields declared in a
        // superclass, such as mActionMode, are found. The first match wins, so a subclass field
        // hides a same-named field above it.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        throw new NoSuchFieldException(name);
    }

    static void clickOk() {
        // Presses the positive button of the most recently shown dialog, so the intended dialog
        // must be the last one opened. idle() then runs whatever its click handler posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static List<String> startedServices() {
        List<String> out = new ArrayList<String>();
        // Drains the queue of started-service intents and returns their actions in start order.
        // Tests also call it and discard the result just to clear older starts.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) out.add(i.getAction());
        return out;
    }

    @Test
    public void timelineListsThePresentDiaryAndReloadsOnBroadcast() {
        MainActivity main = start();
        entry("Harbour walk", "Boats", 1000, 0, 0);
        Fragment f = main.getFragmentManager().findFragmentById(R.id.content_frame);
        // The fragment loaded before this insert, so the entry stays hidden until the broadcast
        // below.
        assertFalse(shown(f.getView()).contains("Harbour walk"));
        main.sendBroadcast(new Intent("load_data_diary_item"));
        idle();
        assertTrue(shown(f.getView()).contains("Harbour walk"));
        // Besides the entry, the timeline shows the get_started text.
        assertTrue(shown(f.getView()).contains(main.getString(R.string.get_started)));
    }

    @Test
    public void searchMatchesTitleOrContentIgnoringCaseAndEmptyShowsAll() {
        MainActivity main = start();
        entry("Harbour walk", "Boats", 2000, 0, 0);
        entry("Market", "bought SUNFLOWERS", 3000, 0, 0);
        main.sendBroadcast(new Intent("load_data_diary_item"));
        idle();
        DiaryFragmentV2 f = (DiaryFragmentV2) main.getFragmentManager().findFragmentById(R.id.content_frame);
        // Filtering is asynchronous, hence the polling. "sunflower" matches "bought SUNFLOWERS" in
        // the content, ignoring case, and does not match the Harbour entry.
        f.setQueryText("sunflower");
        waitFor(() -> !shown(f.getView()).contains("Harbour walk"));
        assertTrue(shown(f.getView()).contains("Market"));
        f.setQueryText("HARBOUR");
        waitFor(() -> !shown(f.getView()).contains("Market"));
        TextView title = views(f.getView(), TextView.class, t -> "Harbour walk".equals(t.getText().toString()), new ArrayList<TextView>()).get(0);
        // The matched title must carry exactly one BackgroundColorSpan highlight.
        assertEquals(1, ((Spanned) title.getText()).getSpans(0, title.length(), BackgroundColorSpan.class).length);
        f.setQueryText("");
        waitFor(() -> shown(f.getView()).contains("Market"));
        assertTrue(shown(f.getView()).contains("Harbour walk"));
    }

    @Test
    public void rowOpensTheEntryAndTheButtonStartsANewOne() {
        MainActivity main = start();
        DiaryItem item = entry("Harbour walk", "Boats", 2000, 0, 0);
        main.sendBroadcast(new Intent("load_data_diary_item"));
        idle();
        Fragment f = main.getFragmentManager().findFragmentById(R.id.content_frame);
        row(f.getView(), "Harbour walk").performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), open.intent.getComponent().getClassName());
        // Tapping an existing row uses request code 11, passes the item id and sets EXTRA_EDIT to
        // false.
        assertEquals(11, open.requestCode);
        assertEquals(item.getId(), open.intent.getLongExtra("EXTRA_DIARY_ITEM_ID", -1));
        assertFalse(open.intent.getBooleanExtra("EXTRA_EDIT", true));
        // Clears earlier service starts, so the check below sees only what this result triggers.
        startedServices();
        // A RESULT_OK carrying the edited ids must start the "action.post_diary_items" service.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_ARRAY_DIARY_ITEM_ID", new long[]{item.getId()}));
        assertTrue(startedServices().contains("action.post_diary_items"));

        f.getView().findViewById(R.id.btnNewDiaryItem).performClick();
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), add.intent.getComponent().getClassName());
        // The new-entry button passes id -1 and EXTRA_EDIT true.
        assertEquals(-1, add.intent.getLongExtra("EXTRA_DIARY_ITEM_ID", 0));
        assertTrue(add.intent.getBooleanExtra("EXTRA_EDIT", false));
    }

    @Test
    public void newEntryIsRefusedWithAMessageWhileTheCacheFolderIsUnusable() {
        // The controller is kept so the activity can be paused and resumed after the cache folder
        // is removed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = controller.get();
        shadowOf(main).getNextStartedActivity();
        File cache = new File(Config.get(main).getPathCache());
        delete(cache);
        assertFalse(cache.exists());
        // The pause and resume cycle runs while the folder is gone, before the button is pressed.
        controller.pause().resume();
        idle();
        main.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.btnNewDiaryItem).performClick();
        assertEquals(main.getString(R.string.folder_cache_no_good), ShadowToast.getTextOfLatestToast());
        // Drains every activity started for a result and requires that none of them is the editor.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; )
            assertFalse(EditorActivity.class.getName().equals(r.intent.getComponent().getClassName()));
    }

    /**
     * listFiles() returns null for a plain file or a missing path, which ends the recursion.
     * Children are removed first because File.delete fails on a non-empty directory.
     */
    static void delete(File file) {
        File[] inside = file.listFiles();
        if (inside != null) for (File f : inside) delete(f);
        file.delete();
    }

    @Test
    public void selectedEntriesAreDeleted() throws Exception {
        MainActivity main = start();
        DiaryItem keep = entry("Harbour walk", "Boats", 2000, 0, 0);
        DiaryItem gone = entry("Market", "Fish", 3000, 0, 0);
        main.sendBroadcast(new Intent("load_data_diary_item"));
        idle();
        Fragment f = main.getFragmentManager().findFragmentById(R.id.content_frame);
        // A long press starts selection mode. The ActionMode is read from the private mActionMode
        // field, and its title must count one selected entry.
        row(f.getView(), "Market").performLongClick();
        idle();
        ActionMode mode = (ActionMode) field(f, "mActionMode");
        assertEquals(main.getString(R.string.selected_, 1), mode.getTitle());
        // The timeline's selection menu has no assign-tag action, unlike the one on the tag
        // screen.
        assertNull(mode.getMenu().findItem(R.id.action_assign_tag));
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Delete asks for confirmation first. The removal itself is awaited because it finishes
        // off the main thread.
        clickOk();
        DbHelper db = DbHelper.getInstance(main);
        waitFor(() -> !shown(f.getView()).contains("Market"));
        List<Long> ids = new ArrayList<Long>();
        for (DiaryItem i : db.getDiaryItemsByDiaryId(present())) ids.add(i.getId());
        assertTrue(ids.contains(keep.getId()));
        assertFalse(ids.contains(gone.getId()));
    }

    @Test
    public void diaryMenuRenamesDeletesAndAsksSignInToShare() {
        MainActivity main = start();
        long diary = present();
        DiaryFragmentV2 f = (DiaryFragmentV2) main.getFragmentManager().findFragmentById(R.id.content_frame);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The first EditText in the rename dialog receives the new title.
        views(rename.getWindow().getDecorView(), EditText.class, e -> true, new ArrayList<EditText>()).get(0).setText("Travels");
        clickOk();
        assertEquals("Travels", DbHelper.getInstance(main).getDiaryById(diary, false).getTitle());

        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // With no account signed in, sharing is refused with a sign_in_required toast.
        assertEquals(main.getString(R.string.sign_in_required), ShadowToast.getTextOfLatestToast());

        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        clickOk();
        // The count drops to zero, so the fresh install held only this one diary.
        assertEquals(0, DbHelper.getInstance(main).getCountDiary());
    }

    @Test
    public void calendarMarksDaysWithEntriesListsTheChosenDayAndDatesNewEntries() {
        MainActivity main = start();
        // Entries already in the present diary are removed so that only the three below can mark
        // days.
        for (DiaryItem seeded : DbHelper.getInstance(main).getDiaryItemsByDiaryId(present()))
            DbHelper.getInstance(main).deleteOneDiaryItem(seeded);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        // Noon keeps each timestamp well inside its day.
        day.set(Calendar.HOUR_OF_DAY, 12);
        entry("First", "a", day.getTimeInMillis(), 0, 0);
        day.set(Calendar.DAY_OF_MONTH, 2);
        entry("Second", "b", day.getTimeInMillis(), 0, 0);
        // One month back, on the 5th; from the 2nd of March this gives the 5th of February at
        // noon.
        Calendar before = (Calendar) day.clone();
        before.add(Calendar.MONTH, -1);
        before.set(Calendar.DAY_OF_MONTH, 5);
        entry("Last month", "c", before.getTimeInMillis(), 0, 0);

        Fragment f = open(main, R.id.drawer_calendar);
        assertTrue(f instanceof CalendarFragment);
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // Calendar cells are recognised by their CardGridItem tag and limited to the current
        // month, so cells dated in another month are ignored.
        Predicate<TextView> thisMonth = t -> t.getTag() instanceof CardGridItem && ((CardGridItem) t.getTag()).getDate().get(Calendar.MONTH) == month;
        // Day marks arrive after an asynchronous load, so each poll lays the view out again before
        // searching.
        waitFor(() -> { shown(f.getView()); return !views(f.getView(), TextView.class, t -> thisMonth.test(t) && ((CardGridItem) t.getTag()).hasData(), new ArrayList<TextView>()).isEmpty(); });
        List<Integer> marked = new ArrayList<Integer>();
        for (TextView t : views(f.getView(), TextView.class, t -> thisMonth.test(t) && ((CardGridItem) t.getTag()).hasData(), new ArrayList<TextView>()))
            marked.add(((CardGridItem) t.getTag()).getDayOfMonth());
        // Only days 1 and 2 are marked; the entry in the previous month does not count.
        assertEquals("[1, 2]", marked.toString());

        views(f.getView(), TextView.class, t -> thisMonth.test(t) && ((CardGridItem) t.getTag()).getDayOfMonth() == 2, new ArrayList<TextView>()).get(0).performClick();
        idle();
        assertTrue(shown(f.getView()).contains("Second"));
        assertFalse(shown(f.getView()).contains("First"));

        f.getView().findViewById(R.id.btnNewDiaryItem).performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        Calendar ts = Calendar.getInstance();
        // A new entry from the calendar carries the chosen day, day 2 of this month, as EXTRA_TS.
        ts.setTimeInMillis(add.getLongExtra("EXTRA_TS", 0));
        assertEquals(2, ts.get(Calendar.DAY_OF_MONTH));
        assertEquals(month, ts.get(Calendar.MONTH));

        SimpleDateFormat title = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        // action_pre steps back one month, and the activity title must read that month in "MMM
        // yyyy".
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_pre));
        idle();
        assertEquals(title.format(before.getTime()), main.getTitle().toString());
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_today));
        idle();
        assertEquals(title.format(Calendar.getInstance().getTime()), main.getTitle().toString());
        // Going back to today drops the day-2 selection, so "Second" is no longer listed.
        assertFalse(shown(f.getView()).contains("Second"));
    }

    @Test
    public void tagCloudFiltersEntriesAndAssignsTagsToSelected() throws Exception {
        MainActivity main = start();
        DbHelper db = DbHelper.getInstance(main);
        entry("Office", "a", 1000, 0, 0, new Tags("work"));
        entry("Garden", "b", 2000, 0, 0, new Tags("home"));
        DiaryItem loose = entry("Loose", "c", 3000, 0, 0);
        Fragment f = open(main, R.id.drawer_tag);
        assertTrue(f instanceof TagFragment);
        idle();
        List<String> shown = shown(f.getView());
        // Exactly one of the two tagged entries is listed: the cloud starts filtered on a single
        // tag, but the test does not fix which one.
        assertTrue(shown.toString(), shown.contains("Garden") != shown.contains("Office"));
        assertFalse(shown.contains("Loose"));
        // The last tag from getTagsByDiary(present(), true) is the cloud entry whose click lists
        // the untagged "Loose".
        String noTag = db.getTagsByDiary(present(), true).get(db.getTagsByDiary(present(), true).size() - 1).getName();
        views(f.getView(), TextView.class, t -> noTag.equals(t.getText().toString()), new ArrayList<TextView>()).get(0).performClick();
        idle();
        assertTrue(shown(f.getView()).contains("Loose"));

        row(f.getView(), "Loose").performLongClick();
        idle();
        ActionMode mode = (ActionMode) field(f, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_assign_tag, 0);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = pick.getListView();
        for (int i = 0; i < choices.getCount(); i++)
            if ("home".equals(choices.getAdapter().getItem(i).toString())) shadowOf(choices).performItemClick(i);
        clickOk();
        // The tag is assigned asynchronously; the entry must end up with exactly one tag, "home".
        waitFor(() -> db.getTagsByDiaryItemId(loose.getId(), present()).size() == 1);
        assertEquals("home", db.getTagsByDiaryItemId(loose.getId(), present()).get(0).getKey());
    }

    @Test
    public void tagScreenCreatesRenamesAndDeletesTags() {
        MainActivity main = start();
        DbHelper db = DbHelper.getInstance(main);
        Fragment f = open(main, R.id.drawer_tag);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_tag));
        ShadowActivity.IntentForResult manage = shadowOf(main).getNextStartedActivityForResult();
        // Tag management is started with request code 104, and TagActivity is built from that same
        // intent.
        assertEquals(104, manage.requestCode);
        TagActivity tags = Robolectric.buildActivity(TagActivity.class, manage.intent).setup().get();
        // The key list is a string such as "[a, b]". Appending a key is checked by replacing the
        // closing bracket, for example "[a, b, Trips]". This only works while before holds at
        // least one key.
        String before = keys(db);
        shadowOf(tags).clickMenuItem(R.id.action_create_tag);
        type("Trips");
        assertEquals(before.replace("]", ", Trips]"), keys(db));
        ListView list = (ListView) tags.findViewById(R.id.list_tag);
        int at = list.getCount() - 1;
        // config_tag on the last row opens the rename dialog for the tag just created.
        tags.config_tag((Tags) list.getItemAtPosition(at), at);
        type("Journeys");
        assertEquals(before.replace("]", ", Journeys]"), keys(db));
        // Tapping a row opens a menu in its own window, so every window's views are searched below
        // for a ListView other than the tag list.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, 0);
        idle();
        boolean deleted = false;
        for (View w : ((ShadowWindowManagerImpl) Shadow.extract(tags.getWindowManager())).getViews())
            for (ListView menu : views(w, ListView.class, l -> l != list, new ArrayList<ListView>()))
                for (int i = 0; i < menu.getCount() && !deleted; i++)
                    if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.action_delete)
                        deleted = menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, 0);
        assertTrue(deleted);
        // After the delete, the keys match the starting list and the activity reports RESULT_OK.
        assertEquals(before, keys(db));
        assertEquals(Activity.RESULT_OK, shadowOf(tags).getResultCode());
    }

    static void type(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.edit_tags)).setText(text);
        clickOk();
    }

    static String keys(DbHelper db) {
        List<String> out = new ArrayList<String>();
        for (Tags t : db.getTagsByDiary(present(), false)) out.add(t.getKey());
        return out.toString();
    }

    @Test
    public void tagNameMustBeNonEmptyShortAndNewAndARefusedRenameKeepsTheName() {
        MainActivity main = start();
        DbHelper db = DbHelper.getInstance(main);
        new Tags("Trips").put(main, present());
        Fragment f = open(main, R.id.drawer_tag);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_tag));
        TagActivity tags = Robolectric.buildActivity(TagActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        String before = keys(db);
        // 51 'x' characters: the new char array holds 51 zero chars, which replace() turns into x.
        String longName = new String(new char[51]).replace('\0', 'x');
        // An empty name, a 51-character name and the existing "Trips" must each leave the key list
        // unchanged.
        for (String name : new String[]{"", longName, "Trips"}) {
            shadowOf(tags).clickMenuItem(R.id.action_create_tag);
            type(name);
        }
        assertEquals(before, keys(db));
        ListView list = (ListView) tags.findViewById(R.id.list_tag);
        int at = list.getCount() - 1;
        Tags trips = (Tags) list.getItemAtPosition(at);
        // Renaming to the over-long name is refused, so both the object and the DB keep "Trips".
        tags.config_tag(trips, at);
        type(longName);
        assertEquals("Trips", trips.getKey());
        assertEquals(before, keys(db));
    }

    @Test
    public void atlasAsksForLocationThenClustersEntriesAndARowOpensTheEntry() {
        MainActivity main = start();
        // Four entries 0.0001 degrees of latitude apart should form one group, "Far" at -40 stands
        // alone, and "Nowhere" at 0,0 is expected on no marker.
        for (int i = 1; i <= 4; i++) entry("Pier " + i, "a", 1000 + i, 48.85 + i * 0.0001, 2.35);
        DiaryItem far = entry("Far", "b", 2000, -40.0, 2.35);
        entry("Nowhere", "c", 3000, 0, 0);
        // The first attempt asks for the location permission with request code 18 instead of
        // showing the atlas.
        assertFalse(open(main, R.id.drawer_atlas) instanceof AtlasFragment);
        assertEquals(18, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted in the shadow app, then the result is delivered with grant
        // value 0, which is PERMISSION_GRANTED.
        main.onRequestPermissionsResult(18, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        idle();
        Fragment f = main.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(f instanceof AtlasFragment);
        // A one-element array lets the anonymous callback hand its argument back to the test.
        final c[] map = new c[1];
        ((MapView) f.getView().findViewById(R.id.mapview)).a(new j() {
            @Override
            public void onMapReady(c m) {
                map[0] = m;
            }
        });
        // Waits until the callback has run and getMarkers() returns two markers: the pier group
        // and Far.
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 2);
        Marker farMarker = null;
        for (Marker marker : map[0].getMarkers()) {
            map[0].performMarkerClick(marker);
            // Each marker click lists exactly one of the two groups.
            waitFor(() -> shown(f.getView()).contains("Far") != shown(f.getView()).contains("Pier 1"));
            // The four-pier group shows the no_items plural for 4 in the helper text.
            if (shown(f.getView()).containsAll(Arrays.asList("Pier 1", "Pier 2", "Pier 3", "Pier 4")))
                assertEquals(main.getResources().getQuantityString(R.plurals.no_items, 4, 4),
                        ((TextView) f.getView().findViewById(R.id.helper)).getText().toString());
            else farMarker = marker;
        }
        map[0].performMarkerClick(farMarker);
        waitFor(() -> shown(f.getView()).contains("Far"));
        // After the Far marker is clicked, no pier entry and no "Nowhere" is listed.
        assertFalse(shown(f.getView()).toString(), shown(f.getView()).toString().matches(".*(Pier|Nowhere).*"));
        f.getView().findViewById(R.id.helper).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(f.getView(), "Far").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(far.getId(), open.intent.getLongExtra("EXTRA_DIARY_ITEM_ID", -1));
        startedServices();
        // As on the timeline, a RESULT_OK from the editor must start the upload service.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_ARRAY_DIARY_ITEM_ID", new long[]{far.getId()}));
        assertTrue(startedServices().contains("action.post_diary_items"));
    }

    @Test
    public void signedInTimelineLoadsServerEntriesSyncsOnPullAndOpensSharing() throws Exception {
        // The backend is stored in the static field so the activation code can be read from it.
        server = Backend.get();
        ApiHelper api = ApiHelper.get(app(), false);
        DbHelper db = DbHelper.getInstance(app());
        // System.nanoTime() makes the address unique, so registering never collides with an
        // account left by an earlier run.
        String email = "lists" + System.nanoTime() + "@example.org";
        call(l -> api.registerAccount(email, "secret1", l));
        call(l -> api.activeAccount(email, server.getActivationCode(email), l));
        call(l -> api.loginAccount(email, "secret1", null, null, l));
        Diary diary = new Diary(true);
        diary.setTitle("Trip");
        db.insertDiary(diary);
        // offMain runs the call off the main thread and returns its result. The diary is posted
        // before any entry so that it has the server id that postedOnly() links entries to.
        assertTrue(offMain(() -> api.postDiarys(diary, db)));
        postedOnly(api, db, diary, "Day 1", 1000);
        diary.setHasData(1);
        db.updateDiary(diary);

        MainActivity main = start();
        // Switches the app to the new diary and broadcasts the change so the timeline reloads for
        // it.
        Config.get(app()).setDiaryPresent(diary.getId());
        main.sendBroadcast(new Intent("listerner_change_diary"));
        idle();
        Fragment f = main.getFragmentManager().findFragmentById(R.id.content_frame);
        // The load-more request is queued as a service start; it is run here by hand.
        runTaskService("action.load_more_diary_item");
        waitFor(() -> shown(f.getView()).contains("Day 1"));

        postedOnly(api, db, diary, "Day 2", 2000);
        ((DiaryFragmentV2) f).onRefresh();
        runTaskService("sync_diary");
        waitFor(() -> shown(f.getView()).contains("Day 2"));
        // The refresh spinner must have stopped once the sync delivered.
        assertFalse(((SwipeRefreshLayout) f.getView().findViewById(R.id.swipe_container)).isRefreshing());

        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent started = shadowOf(main).getNextStartedActivity();
        while (started.getComponent().getClassName().equals(IntroActivity.class.getName())) started = shadowOf(main).getNextStartedActivity();
        assertEquals(DiarySharingManager.class.getName(), started.getComponent().getClassName());
    }

    static DiaryServer server;

    /** An entry that the server holds but this device does not. */
    static void postedOnly(ApiHelper api, DbHelper db, Diary diary, String title, long time) throws Exception {
        DiaryItem item = new DiaryItem();
        item.setTitle(title);
        item.setTimeCreated(time);
        // Links the entry to the diary's server id so the server files it under the same diary.
        item.setIdserverDiary(diary.getServerId());
        // The entry is inserted locally first so postOrUpdateDiaryItem has a row to send. It is
        // deleted afterwards so that only the server holds it.
        db.insertDiaryItem(item, diary.getId());
        assertTrue(offMain(() -> api.postOrUpdateDiaryItem(item, db)));
        db.deleteOneDiaryItem(item);
    }

    /** Runs the started TaskService requests with this action, as the system would. */
    static void runTaskService(String action) {
        boolean ran = false;
        // Consumes every queued service intent. Intents with other actions are dropped without
        // running.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
            if (action.equals(i.getAction())) {
                // Creates a TaskService for the matching intent and starts it with flags 0 and
                // start id 1.
                Robolectric.buildService(TaskService.class, i).create().startCommand(0, 1);
                ran = true;
            }
        // Fails when no queued start had this action.
        assertTrue(action, ran);
    }

    /**
     * Runs one ApiHelper call and blocks until it succeeds. A failure reported to the listener
     * throws an AssertionError on whichever thread reports it.
     */
    static void call(Consumer<ResultListener> call) {
        final boolean[] done = {false};
        call.accept(new ResultListener() {
            public void success() {
                done[0] = true;
            }

            public void fail(Exception e) {
                throw new AssertionError(e);
            }
        });
        waitFor(() -> done[0]);
    }
}
