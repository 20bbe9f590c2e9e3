/*
 * Drives the entry editor end to end under Robolectric, starting it the way the timeline does.
 * main() starts the main activity and discards the activities it launched, newEntryIntent and
 * openIntent build the editor intents, and editor() starts EditorActivity and fires the WebView's
 * page-finished callback. No page script runs: js() calls the "App" bridge methods by reflection,
 * and finish() gives the answer to the editor's javascript:finishDiaryEditing() request. Results
 * are checked through the WebView's last loaded URL, the activity result, toasts, the media cache
 * and DbHelper. GivenGeocoder, the Gallery content provider, a local WeatherServer and
 * Robolectric's camera shadows supply what device services would answer.
 */
package com.mivavan.diary.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.mivavan.diary.R;
import com.mivavan.diary.TestApp;
import com.mivavan.diary.activity.BaseActivity;
import com.mivavan.diary.activity.HintSwipeActivity;
import com.mivavan.diary.activity.MainActivity;
import com.mivavan.diary.activity.MediaViewerActivity;
import com.mivavan.diary.activity.PINActivity;
import com.mivavan.diary.activity.WrapperActivity;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.core.model.MediaData;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.settings.SettingsActivity;
import com.mivavan.diary.view.DateTimePicker;
import com.mivavan.keyboard.keyboards.BaseKeyboard;

import weather.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The entry editor as the timeline starts it; the page's script is played by calling its "App" bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class EditorTest {
    /**
     * Empty media JSON, passed by finish so the entry is saved without attachments.
     */
    static final String NO_MEDIA = "{\"medias\":[]}";

    /** The diary the app shows (present diary). */
    static long diary(Activity a) { return com.mivavan.diary.core.Config.get(a).getDiaryPresent(); }

    /**
     * Runs every task queued on the main looper; it is called after each simulated action so
     * posted work has finished before the asserts run.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static MainActivity main() {
        // setup() runs create, start and resume; idle lets posted work finish before drain drops
        // the activities started on launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        drain(main);
        return main;
    }

    /** Forgets the activities started so far (the intro screen on first start). */
    static void drain(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) ;
        while (shadowOf(a).getNextStartedActivityForResult() != null) ;
    }

    static Fragment timeline(MainActivity main) {
        // The timeline is the fragment shown in content_frame.
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The editor the timeline's new-entry button starts (request 11). */
    static Intent newEntryIntent(MainActivity main) {
        timeline(main).getView().findViewById(R.id.btnNewDiaryItem).performClick();
        // Returns null if the button started nothing, in which case reading requestCode fails the
        // test.
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(11, r.requestCode);
        return r.intent;
    }

    static EditorActivity editor(Intent intent) {
        EditorActivity ed = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        idle();
        // Page-dependent behaviour waits for the page-finished callback, so every editor is
        // reported loaded before use.
        loaded(ed);
        return ed;
    }

    /**
     * Looks up the fragment at the pager's current position, so after a swipe it returns the newly
     * shown entry.
     */
    static BaseEditorFragment page(EditorActivity ed) { return ed.mPagerAdapter.getFragment(ed.mPager.getCurrentItem()); }

    static WebView web(EditorActivity ed) { return (WebView) page(ed).getView().findViewById(R.id.DwEdit); }

    /** What the WebView reports once the template has loaded. */
    static void loaded(EditorActivity ed) {
        // onPageFinished is called directly because Robolectric's WebView loads nothing; the URL
        // passed is the raw resource folder.
        shadowOf(web(ed)).getWebViewClient().onPageFinished(web(ed), "file:///android_res/raw/");
        idle();
    }

    /** Calls the page bridge "App" as the page script would. */
    static Object js(EditorActivity ed, String name, Object... args) throws Exception {
        Object app = shadowOf(web(ed)).getJavascriptInterface("App");
        // Walks the bridge's class and its superclasses and invokes the first method whose name
        // and argument count match; parameter types are not compared. After the call it runs the
        // main looper, and it throws AssertionError with the name if nothing matches.
        for (Class<?> c = app.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    Object r = m.invoke(app, args);
                    idle();
                    return r;
                }
        throw new AssertionError(name);
    }

    /** The page's answer to finishDiaryEditing(): title, html, plain text, media, dirty. */
    static void finish(EditorActivity ed, String title, String html) throws Exception {
        // The editor must have just asked the page to finish before this answer makes sense.
        assertEquals("javascript:finishDiaryEditing()", shadowOf(web(ed)).getLastLoadedUrl());
        // The plain text is the html with every tag stripped, e.g. "<p>Hello</p>" gives "Hello";
        // media is empty and dirty is false.
        js(ed, "finishEditing", title, html, html.replaceAll("<[^>]*>", ""), NO_MEDIA, false);
    }

    /** Back as the user presses it until the editor asks the page to finish (an open panel takes the first). */
    static void back(EditorActivity ed) {
        // Presses Back at most three times and stops as soon as the finish request has been
        // loaded, since an open panel takes a press first.
        for (int i = 0; i < 3 && !"javascript:finishDiaryEditing()".equals(shadowOf(web(ed)).getLastLoadedUrl()); i++) {
            ed.onBackPressed();
            idle();
        }
    }

    static long[] result(Activity a) {
        // The ids of the entries the editor saved, as it reports them to the timeline.
        return shadowOf(a).getResultIntent().getLongArrayExtra("EXTRA_ARRAY_DIARY_ITEM_ID");
    }

    static DiaryItem stored(Activity a, long id) { return DbHelper.getInstance(a).getDiaryItemByDiaryItemId(id, true); }

    @Test
    public void newEntryFromTimelineIsSavedOnBack() throws Exception {
        EditorActivity ed = editor(newEntryIntent(main()));
        back(ed);
        finish(ed, "Title", "<p>Hello</p>");
        assertTrue(ed.isFinishing());
        long[] ids = result(ed);
        assertEquals(1, ids.length);
        DiaryItem item = stored(ed, ids[0]);
        assertEquals("Title", item.getTitle());
        assertEquals("<p>Hello</p>", item.getContent());
        // The visible content is the plain text from finish, i.e. the html without tags.
        assertEquals("Hello", item.getContent_visible());
    }

    @Test
    public void newEntryIsStillSavedOnBackAfterARotation() throws Exception {
        ActivityController<EditorActivity> rotated = Robolectric.buildActivity(EditorActivity.class, newEntryIntent(main())).setup();
        idle();
        // recreate destroys the activity and builds a new one, so the new editor's page has to be
        // reported loaded again.
        rotated.recreate();
        EditorActivity ed = rotated.get();
        idle();
        loaded(ed);
        back(ed);
        finish(ed, "Title", "<p>Hello</p>");
        assertTrue(ed.isFinishing());
        assertEquals("Title", stored(ed, result(ed)[0]).getTitle());
    }

    @Test
    public void emptyNewEntryIsNotSavedNorReported() throws Exception {
        MainActivity main = main();
        // The entry count before opening the editor, to show afterwards that nothing was added.
        int before = DbHelper.getInstance(main).getDiaryIds(diary(main)).size();
        EditorActivity ed = editor(newEntryIntent(main));
        back(ed);
        finish(ed, "", "");
        assertTrue(ed.isFinishing());
        // An empty title and body give an empty id array instead of a saved entry.
        assertEquals(0, result(ed).length);
        assertEquals(before, DbHelper.getInstance(main).getDiaryIds(diary(main)).size());
    }

    @Test
    public void pasteOfPlainTextReachesThePageEscaped() throws Exception {
        EditorActivity ed = editor(newEntryIntent(main()));
        ((ClipboardManager) ed.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "50% <off>\nnow"));
        js(ed, "paste");
        assertEquals("javascript:paste('50\\u0025 &lt;off&gt;\\u003cbr>now')", lastUrl(ed));
    }

    /** A stored entry of the present diary, as the timeline lists it. */
    static long entry(Activity a, String title, long created) {
        DiaryItem item = new DiaryItem();
        item.setTitle(title);
        item.setContent("<p>" + title + "</p>");
        item.setTimeCreated(created);
        return DbHelper.getInstance(a).insertDiaryItem(item, diary(a));
    }

    /** The intent a timeline tap sends (AbstractDiaryFragmentV2.onItemClickAdapter). */
    static Intent openIntent(Activity a, long id) {
        // EXTRA_EDIT false opens the stored entry for reading rather than editing.
        return new Intent(a, EditorActivity.class).putExtra("EXTRA_DIARY_ITEM_ID", id).putExtra("EXTRA_EDIT", false);
    }

    static void menu(EditorActivity ed, int id) {
        ((Toolbar) page(ed).getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void openEntryAndSwipeToTheNext() throws Exception {
        MainActivity main = main();
        // Two entries give the pager at least two pages to swipe between.
        long a = entry(main, "First", 1000000L), b = entry(main, "Second", 2000000L);
        EditorActivity ed = editor(openIntent(main, a));
        assertEquals(a, page(ed).getDiaryItem().getId());
        assertTrue(ed.mPagerAdapter.getCount() >= 2);
        // Picks a neighbouring page: from position 0 it goes to 1, from position 3 it goes to 2.
        int other = ed.mPager.getCurrentItem() == 0 ? 1 : ed.mPager.getCurrentItem() - 1;
        ed.mPager.setCurrentItem(other);
        idle();
        assertNotEquals(a, page(ed).getDiaryItem().getId());
        assertNotNull(stored(ed, page(ed).getDiaryItem().getId()));
    }

    @Test
    public void editAutosavesThenDoneAndBackKeepIt() throws Exception {
        MainActivity main = main();
        long id = entry(main, "Old", 1000000L);
        EditorActivity ed = editor(openIntent(main, id));
        // Choosing edit leads to a finish request; answering it saves the entry while the editor
        // stays open.
        menu(ed, R.id.action_edit);
        finish(ed, "New", "<p>Body</p>");
        assertFalse(ed.isFinishing());
        assertEquals("New", stored(ed, id).getTitle());
        // Done also asks the page to finish and saves, without closing the editor.
        page(ed).getView().findViewById(R.id.action_done).performClick();
        idle();
        finish(ed, "Newer", "<p>Body</p>");
        assertFalse(ed.isFinishing());
        assertEquals("Newer", stored(ed, id).getTitle());
        back(ed);
        finish(ed, "Newer", "<p>Body</p>");
        assertTrue(ed.isFinishing());
        // The entry was saved three times, yet its id is reported exactly once.
        assertArrayEquals(new long[]{id}, result(ed));
    }

    @Test
    public void discardClosesWithoutSaving() throws Exception {
        MainActivity main = main();
        long id = entry(main, "Kept", 1000000L);
        EditorActivity ed = editor(openIntent(main, id));
        // Discard closes with no saved ids and leaves the stored title as it was.
        menu(ed, R.id.action_discard);
        assertTrue(ed.isFinishing());
        assertEquals(0, result(ed).length);
        assertEquals("Kept", stored(ed, id).getTitle());
    }

    @Test
    public void changedCreationDateIsSavedAndEditorStaysOpen() throws Exception {
        MainActivity main = main();
        long id = entry(main, "Dated", 1000000L);
        EditorActivity ed = editor(openIntent(main, id));
        menu(ed, R.id.action_change_time_create);
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Calendar months count from zero, so the month argument 1 is the second month.
        long when = new java.util.GregorianCalendar(2020, 1, 3, 4, 5).getTimeInMillis();
        ((DateTimePicker) dialog.findViewById(R.id.DateTimePicker)).setTime(when);
        // The positive button applies the picked time; the editor then asks the page to finish,
        // and the answer saves the new creation time.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        finish(ed, "Dated", "<p>Dated</p>");
        assertFalse(ed.isFinishing());
        assertEquals(when, stored(ed, id).getTimeCreated());
    }

    @Test
    public void formatButtonRunsThePageCommandAndShowsItsState() throws Exception {
        EditorActivity ed = editor(newEntryIntent(main()));
        // Format buttons in editor_bar are found by their tag, which is also the command sent to
        // the page.
        View bold = ed.findViewById(R.id.editor_bar).findViewWithTag("bold");
        bold.performClick();
        assertEquals("javascript:onToolbarAction('bold')", shadowOf(web(ed)).getLastLoadedUrl());
        // updateToolbar takes 15 flags, and the test relies on flag 0 being bold's state, so
        // setting it marks the bold button selected.
        boolean[] states = new boolean[15];
        states[0] = true;
        js(ed, "updateToolbar", (Object) states);
        assertTrue(bold.isSelected());
    }

    static <T extends View> T kb(EditorActivity ed, String name, int id) {
        // Finds a panel by its name, then a view inside it; the cast to T is unchecked.
        return (T) ed.getKeyboardHandler().findKeyboard(name).findViewById(id);
    }

    static void action(EditorActivity ed, int id) {
        ed.findViewById(id).performClick();
        idle();
    }

    static <T extends View> T laidOut(T v) {
        // Forces a 480×800 measure and layout so list and recycler views create their row views;
        // without it getChildAt finds no rows.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        return v;
    }

    static void pick(AbsListView list, int position) {
        // Clicks by position with no row view; the position also serves as the item id.
        list.performItemClick(null, position, position);
        idle();
    }

    /** Chooses an item of the last popup menu shown. */
    static void popup(int itemId) {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the menu item that has the given id.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(itemId));
        idle();
    }

    /** Chooses an item of the last support-library popup menu shown (its list in the last popup window). */
    static void supportPopup(int itemId) {
        // The support popup draws its items in a ListView inside the latest popup window; the row
        // whose menu item id matches is clicked.
        ListView l = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (((MenuItem) l.getAdapter().getItem(i)).getItemId() == itemId) pick(l, i);
    }

    static <T> T find(View v, Class<T> type) {
        // Depth-first search that returns the first view of the type in pre-order, or null if none
        // is found.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** Types into the last dialog's text field and presses OK. */
    static void dialogOk(String text) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A null text leaves the field unchanged; the field is edit_tags in every dialog this
        // helper handles.
        if (text != null) ((EditText) d.findViewById(R.id.edit_tags)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void moodAndWeatherPanelsSetAndClear() throws Exception {
        MainActivity main = main();
        EditorActivity ed = editor(newEntryIntent(main));
        action(ed, R.id.action_mood);
        // Grid position 2 is expected to store mood id 2, and weather position 3 to store weather
        // 3.
        pick(EditorTest.<GridView>kb(ed, "MoodKeyboard", R.id.listview), 2);
        action(ed, R.id.action_weather);
        pick(EditorTest.<GridView>kb(ed, "WeatherKeyboard", R.id.listview), 3);
        back(ed);
        finish(ed, "Mood", "");
        long id = result(ed)[0];
        assertEquals(2, stored(ed, id).getMoodId());
        assertEquals(3, stored(ed, id).getWeather());

        ed = editor(openIntent(main, id));
        action(ed, R.id.action_mood);
        // Delete in the open panel clears the value, which is stored as -1.
        action(ed, R.id.action_delete);
        action(ed, R.id.action_weather);
        action(ed, R.id.action_delete);
        back(ed);
        finish(ed, "Mood", "");
        assertEquals(-1, stored(ed, id).getMoodId());
        assertEquals(-1, stored(ed, id).getWeather());
    }

    /**
     * Index of the adapter row holding the given tag key; throws AssertionError if no row has it.
     */
    static int row(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Tags) list.getAdapter().getItem(i)).getKey().equals(key)) return i;
        throw new AssertionError(key);
    }

    static Set<String> diaryTags(Activity a) {
        return keys(DbHelper.getInstance(a).getTagsByDiary(diary(a), false));
    }

    @Test
    public void tagsPanelChoosesCreatesRenamesAndDeletes() throws Exception {
        EditorActivity ed = editor(newEntryIntent(main()));
        action(ed, R.id.action_tag);
        ListView list = kb(ed, "TagKeyboard", R.id.listview);
        pick(list, row(list, "Love"));
        // Add opens a dialog; the name typed there becomes a new tag on the entry, so both Love
        // and Home are expected.
        action(ed, R.id.action_add);
        dialogOk("Home");
        // Done saves the entry without closing, so its id is read from the page.
        page(ed).getView().findViewById(R.id.action_done).performClick();
        idle();
        finish(ed, "Tagged", "");
        long id = page(ed).getDiaryItem().getId();
        assertEquals(new HashSet<>(Arrays.asList("Love", "Home")), keys(DbHelper.getInstance(ed).getTagsByDiaryItemId(id, diary(ed))));

        // Each row's menu_tags button opens a popup with edit and delete; the list is laid out
        // first so the rows exist.
        laidOut(list).getChildAt(row(list, "Home")).findViewById(R.id.menu_tags).performClick();
        supportPopup(R.id.action_edit);
        dialogOk("Office");
        laidOut(list).getChildAt(row(list, "Love")).findViewById(R.id.menu_tags).performClick();
        supportPopup(R.id.action_delete);
        assertTrue(diaryTags(ed).contains("Office"));
        assertFalse(diaryTags(ed).contains("Home") || diaryTags(ed).contains("Love"));
    }

    /**
     * Unlike keys in the database test, this collects keys without counts into a set, so order and
     * counts do not matter.
     */
    static Set<String> keys(List<Tags> tags) {
        Set<String> s = new HashSet<>();
        for (Tags t : tags) s.add(t.getKey());
        return s;
    }

    @Test
    public void tagNamesMustBeNewNonEmptyAndShort() throws Exception {
        EditorActivity ed = editor(newEntryIntent(main()));
        Set<String> before = diaryTags(ed);
        action(ed, R.id.action_tag);
        // Tries an empty name, an existing name and a 51-character name (51 NUL characters
        // replaced by 'x'); the test expects all three to be refused.
        for (String name : new String[]{"", "Love", new String(new char[51]).replace('\0', 'x')}) {
            action(ed, R.id.action_add);
            dialogOk(name);
        }
        // No tag was added, and the last toast is tag_name_limit, shown for the over-long name.
        assertEquals(before, diaryTags(ed));
        assertEquals(ed.getString(R.string.tag_name_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationPopupOffersRecentPlacesAndRemoves() throws Exception {
        MainActivity main = main();
        long id = hereBesideRome(main);
        EditorActivity ed = editor(openIntent(main, id));
        action(ed, R.id.action_location);
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // Remove is hidden because the entry has no place yet; item id 0 is the recent place Rome.
        assertFalse(p.getMenu().findItem(R.id.action_remove).isVisible());
        assertEquals("Rome", p.getMenu().findItem(0).getTitle().toString());
        popup(0);
        back(ed);
        finish(ed, "Here", "");
        assertEquals("Rome", stored(ed, id).getLocation());
        // Picking the recent place copies its name and coordinates from the Rome entry.
        assertEquals(41.9, stored(ed, id).getLatitude(), 1e-6);

        ed = editor(openIntent(main, id));
        action(ed, R.id.action_location);
        // Remove leaves an empty location and a latitude of 0.
        popup(R.id.action_remove);
        back(ed);
        finish(ed, "Here", "");
        assertEquals("", stored(ed, id).getLocation());
        assertEquals(0, stored(ed, id).getLatitude(), 0);
    }

    @Test
    public void repickWithoutThePlacePickerOpensThePlaceEditor() throws Exception {
        MainActivity main = main();
        long id = hereBesideRome(main);
        EditorActivity ed = editor(openIntent(main, id));
        action(ed, R.id.action_location);
        popup(R.id.action_repick);
        // Repick starts an activity for result, and the test runs that same intent in
        // WrapperActivity.
        ShadowActivity.IntentForResult picker = shadowOf(ed).getNextStartedActivityForResult();
        WrapperActivity wrapper = Robolectric.buildActivity(WrapperActivity.class, picker.intent).setup().get();
        ListView places = (ListView) wrapper.findViewById(R.id.list_address_local);
        // The first row of list_address_local is the Rome place; WrapperActivity's result is then
        // handed back to the editor.
        places.performItemClick(places.getChildAt(0), 0, 0);
        shadowOf(ed).receiveResult(picker.intent, shadowOf(wrapper).getResultCode(), shadowOf(wrapper).getResultIntent());
        back(ed);
        finish(ed, "Here", "");
        assertEquals("Rome", stored(ed, id).getLocation());
        assertEquals(12.5, stored(ed, id).getLongitude(), 1e-6);
    }

    /** The device's Geocoder, answering the address the test gives. */
    @Implements(Geocoder.class)
    public static class GivenGeocoder {
        /**
         * Static so a test can set the answer before the editor starts; by default it is an empty
         * list.
         */
        static List<Address> given = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return given;
        }
    }

    /** A weather server holding reports at Paris and Sydney, the app pointed at it. */
    static WeatherServer weatherServer() throws IOException {
        // Port 0 lets the server take a free port, which is read back with getPort.
        WeatherServer weather = new WeatherServer(0);
        // Each report is posted as form data to /report, and each post must get HTTP 200.
        for (String report : new String[]{"lat=48.85&lon=2.35&code=32&temp_c=21&city=Paris&country=France",
                "lat=-33.87&lon=151.21&code=11&temp_c=9&city=Sydney&country=Australia"}) {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + weather.getPort() + "/report").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(report.getBytes("UTF-8"));
            assertEquals(200, c.getResponseCode());
        }
        // The app reads the weather base URL from the diary.weather system property, which the
        // finally block clears.
        System.setProperty("diary.weather", "http://127.0.0.1:" + weather.getPort() + "/");
        return weather;
    }

    @Test
    @Config(shadows = GivenGeocoder.class)
    public void newEntryGetsTheDevicesPlaceAndTheWeatherThere() throws Exception {
        WeatherServer weather = weatherServer();
        try {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // The fix lies close to the Paris report (48.86, 2.34 against 48.85, 2.35), and the
            // test expects Paris's temperature of 21 for it.
            fix.setLatitude(48.86);
            fix.setLongitude(2.34);
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
            Address address = new Address(Locale.getDefault());
            address.setSubAdminArea("Paris");
            address.setAdminArea("Ile-de-France");
            // The geocoder answers one address whose sub-admin and admin areas are expected to
            // form "Paris, Ile-de-France".
            GivenGeocoder.given = Collections.singletonList(address);
            EditorActivity ed = editor(newEntryIntent(main()));
            DiaryItem item = page(ed).mDiaryItem;
            // Location and weather arrive asynchronously, so the test polls for them instead of
            // asserting at once.
            await(() -> "Paris, Ile-de-France".equals(item.getLocation()) && item.getTemperature() == 21);
            assertEquals(48.86, item.getLatitude(), 1e-9);
            DiaryItem sunny = new DiaryItem();
            // The stored weather is what setWeatherWithForeCast makes of code 32, not the raw
            // code.
            sunny.setWeatherWithForeCast(32);
            assertEquals(sunny.getWeather(), item.getWeather());
        } finally {
            System.clearProperty("diary.weather");
            weather.stop();
        }
    }

    @Test
    public void newEntryWithoutAFixKeepsNoPlaceNorWeather() throws Exception {
        WeatherServer weather = weatherServer();
        try {
            EditorActivity ed = editor(newEntryIntent(main()));
            // Waits for mGoogleApiClient.i() to turn true, then sleeps 200 ms and idles so any
            // late callback has landed before checking that nothing was set.
            await(() -> page(ed).mGoogleApiClient.i());
            Thread.sleep(200);
            idle();
            DiaryItem item = page(ed).mDiaryItem;
            assertTrue(TextUtils.isEmpty(item.getLocation()));
            assertEquals(0, item.getLatitude(), 0);
            // Temperature and weather are compared with a new DiaryItem's defaults.
            assertEquals(new DiaryItem().getTemperature(), item.getTemperature(), 0);
            assertEquals(new DiaryItem().getWeather(), item.getWeather());
        } finally {
            System.clearProperty("diary.weather");
            weather.stop();
        }
    }

    /** An entry "Here" without a place, with location allowed and an entry at Rome stored as a recent place. */
    static long hereBesideRome(MainActivity main) {
        // Location permission is granted so the editor offers places.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DiaryItem rome = new DiaryItem();
        rome.setTitle("Rome");
        rome.setLocation("Rome");
        rome.setLatitude(41.9);
        rome.setLongitude(12.5);
        DbHelper.getInstance(main).insertDiaryItem(rome, diary(main));
        long id = entry(main, "Here", 1000000L);
        return id;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 tries 20 ms apart (about 5 seconds), running the main looper between tries;
        // the final assert fails if the condition never holds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String lastUrl(EditorActivity ed) { return shadowOf(web(ed)).getLastLoadedUrl(); }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1, then closes the stream.
        for (int n; (n = in.read()) >= 0; ) out.write(n);
        in.close();
        return out.toByteArray();
    }

    static File photo(int size) throws IOException {
        File f = File.createTempFile("photo", ".png");
        // A file of size bytes, each 7; the .png suffix lets the mime lookup give image/png once
        // that mapping is registered.
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) 7);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
        return f;
    }

    /** MediaStore as the device gallery answers it: every row is the given file. */
    public static class Gallery extends ContentProvider {
        static File file;
        @Override public boolean onCreate() { return true; }
        /**
         * Returns a single row in which only the DATA column is filled, with the file's path; the
         * query must ask for DATA, as indexOf gives -1 otherwise.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            row[Arrays.asList(projection).indexOf(MediaStore.Images.ImageColumns.DATA)] = file.getPath();
            c.addRow(row);
            return c;
        }
        @Override public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pageMediaUrlsAreServedFromTheCache() throws Exception {
        EditorActivity ed = editor(newEntryIntent(main()));
        CacheManager.getInstance().putInputStream("abc", new ByteArrayInputStream(new byte[]{1, 2, 3}), "png");
        WebResourceResponse r = shadowOf(web(ed)).getWebViewClient().shouldInterceptRequest(web(ed), "dimg://abc?m=image/png&r=12");
        assertEquals("image/png", r.getMimeType());
        assertArrayEquals(new byte[]{1, 2, 3}, read(r.getData()));
    }

    @Test
    public void photoPanelInsertsRecentAndGalleryPhotosWithinTheSizeLimit() throws Exception {
        EditorActivity ed = editor(newEntryIntent(main()));
        shadowOf(ed.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.file = photo(100);
        action(ed, R.id.action_attach);
        final RecyclerView recent = kb(ed, "PhotoKeyboard", R.id.image_list);
        // Waits until the recent-photos list has a row, which it loads in the background.
        await(() -> laidOut(recent).getChildCount() > 0);
        recent.getChildAt(0).performClick();
        // Inserting a photo tells the page reloadImg with the new uid as its first quoted
        // argument.
        await(() -> lastUrl(ed).startsWith("javascript:reloadImg("));
        String uid = lastUrl(ed).split("'")[1];
        // The cached copy under that uid holds the same bytes as the gallery file.
        assertArrayEquals(read(new FileInputStream(Gallery.file)), read(new FileInputStream(CacheManager.getInstance().getFile(ed, uid, "png"))));

        // 15 MiB, which the editor refuses as too large.
        Gallery.file = photo(15 * 1024 * 1024);
        ed.findViewById(R.id.click).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The URI uses the "media" authority, so Gallery answers with the large file.
        shadowOf(ed).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // A refused photo is removed from the page with removeMedia, the toast is meida_size_max,
        // and no cache file is left for its uid.
        await(() -> lastUrl(ed).startsWith("javascript:removeMedia("));
        assertEquals(ed.getString(R.string.meida_size_max), ShadowToast.getTextOfLatestToast());
        assertFalse(CacheManager.getInstance().getFile(ed, lastUrl(ed).split("'")[1], "png").exists());
    }

    @Test
    public void systemCameraPhotoIsInserted() throws Exception {
        EditorActivity ed = editor(newEntryIntent(main()));
        shadowOf(ed.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(Gallery.class, "media");
        // A resolvable activity for ACTION_IMAGE_CAPTURE, so the camera button starts the system
        // camera.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(ed.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ed.getKeyboardHandler().findKeyboard("CameraKeyboard").getToolBarButton().getButton().performClick();
        ShadowActivity.IntentForResult shot = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The uid is read before the result arrives, because the inserted image URL is built from
        // it.
        String uid = page(ed).mCurUID;
        // Even with no data in the result, the editor inserts an image whose dimg URL carries that
        // uid.
        shadowOf(ed).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(lastUrl(ed), lastUrl(ed).startsWith("javascript:insertImage('dimg://" + uid + "?m=image/"));
    }

    /** A stored entry whose media (hash, mime) sit in the media cache. */
    static long entryWithMedia(Activity a, String... hashMime) {
        // Arguments come in (hash, mime) pairs; each media is cached as bytes 9, 8, 7 under the
        // extension MediaData.getCacheExt gives for its mime.
        DiaryItem item = new DiaryItem();
        item.setTitle("Media");
        for (int i = 0; i < hashMime.length; i += 2) {
            item.getAssetLists().add(new DiaryMedia(hashMime[i + 1], hashMime[i]));
            CacheManager.getInstance().putInputStream(hashMime[i], new ByteArrayInputStream(new byte[]{9, 8, 7}), MediaData.getCacheExt(hashMime[i + 1]));
        }
        return DbHelper.getInstance(a).insertDiaryItem(item, diary(a));
    }

    /** A tap on a media in the page: the page then hands all its media to the bridge (getAllMedias). */
    static ShadowActivity.IntentForResult tapMedia(EditorActivity ed, String hash, String mime, String... hashMime) throws Exception {
        // A media tap makes the editor ask the page for all of its media through getAllMedias.
        js(ed, "clickOnMedia", new DiaryMedia(mime, hash).mUrl, mime, hash);
        assertEquals("javascript:getAllMedias()", lastUrl(ed));
        // Builds the page's answer in argument order, e.g. two media give two JSON objects joined
        // by a comma, each with an empty poster.
        StringBuilder json = new StringBuilder("{\"medias\":[");
        for (int i = 0; i < hashMime.length; i += 2)
            json.append(i > 0 ? "," : "").append(String.format("{\"url\":\"%s\",\"mimetype\":\"%s\",\"hash\":\"%s\",\"poster\":\"\"}",
                    new DiaryMedia(hashMime[i + 1], hashMime[i]).mUrl, hashMime[i + 1], hashMime[i]));
        js(ed, "getAllMedias", "", json + "]}");
        // With the media list in hand, the editor starts the viewer for result.
        return shadowOf(ed).getNextStartedActivityForResult();
    }

    static MediaViewerActivity viewer(ShadowActivity.IntentForResult r) {
        assertEquals(MediaViewerActivity.class.getName(), r.intent.getComponent().getClassName());
        MediaViewerActivity v = Robolectric.buildActivity(MediaViewerActivity.class, r.intent).setup().get();
        idle();
        return v;
    }

    @Test
    public void mediaViewerDeletesAMediaFromTheEntry() throws Exception {
        MainActivity main = main();
        long id = entryWithMedia(main, "h1", "image/png", "h2", "image/png");
        EditorActivity ed = editor(openIntent(main, id));
        ShadowActivity.IntentForResult r = tapMedia(ed, "h2", "image/png", "h1", "image/png", "h2", "image/png");
        MediaViewerActivity v = viewer(r);
        // The tapped h2 is the second media, so the viewer opens at page 1.
        assertEquals(1, ((ViewPager) v.findViewById(R.id.main_content)).getCurrentItem());
        shadowOf(v).clickMenuItem(R.id.action_delete_viewer_acitivty);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(v).clickMenuItem(android.R.id.home);
        assertTrue(v.isFinishing());
        // The viewer's result is forwarded to the editor, which removes h2 from the page, deletes
        // its cache file and leaves only h1 stored.
        shadowOf(ed).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(v).getResultIntent());
        idle();
        assertEquals("javascript:removeMedia('h2')", lastUrl(ed));
        assertFalse(CacheManager.getInstance().getFile(ed, "h2", "png").exists());
        assertEquals(Arrays.asList(new DiaryMedia("image/png", "h1")), DbHelper.getInstance(ed).getAllMediaDataDiaryItem(id));
    }

    @Test
    public void mediaViewerRotatesAnImageAndTheEntryTakesTheNewFile() throws Exception {
        MainActivity main = main();
        long id = entryWithMedia(main, "h1", "image/png");
        EditorActivity ed = editor(openIntent(main, id));
        ShadowActivity.IntentForResult r = tapMedia(ed, "h1", "image/png", "h1", "image/png");
        MediaViewerActivity v = viewer(r);
        shadowOf(v).clickMenuItem(R.id.action_rolate_left);
        // Rotation runs in the background behind a progress bar, so the test waits for the bar to
        // be hidden.
        await(() -> v.findViewById(R.id.progressBarRolate).getVisibility() != View.VISIBLE);
        shadowOf(v).clickMenuItem(android.R.id.home);
        shadowOf(ed).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(v).getResultIntent());
        idle();
        assertTrue(lastUrl(ed), lastUrl(ed).startsWith("javascript:updateImageX('h1', '"));
        // Splitting updateImageX('h1', '<uid>'...) on quotes gives the old hash at index 1 and the
        // new uid at index 3.
        String newUid = lastUrl(ed).split("'")[3];
        assertTrue(CacheManager.getInstance().getFile(ed, newUid, "png").exists());
        assertFalse(CacheManager.getInstance().getFile(ed, "h1", "png").exists());
        assertNull(ShadowToast.getLatestToast());
        // After the rotation the stored entry has no media rows: h1's row is gone and none exists
        // yet for the new uid.
        assertTrue(DbHelper.getInstance(ed).getAllMediaDataDiaryItem(id).isEmpty());
    }

    @Test
    public void mediaViewerSavesAnImageToStorageAndPlaysAVideo() throws Exception {
        MainActivity main = main();
        // External storage is mounted so the image can be saved under the Pictures directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long id = entryWithMedia(main, "h1", "image/png", "v1", "video/mp4");
        EditorActivity ed = editor(openIntent(main, id));
        MediaViewerActivity v = viewer(tapMedia(ed, "h1", "image/png", "h1", "image/png", "v1", "video/mp4"));
        shadowOf(v).clickMenuItem(R.id.action_save_viewer_actiivity);
        // Saving runs in the background, and its toast marks the end.
        await(() -> ShadowToast.getLatestToast() != null);
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BetterDiary").listFiles();
        // The first saved file holds the cached bytes 9, 8, 7.
        assertArrayEquals(new byte[]{9, 8, 7}, read(new FileInputStream(saved[0])));

        ((ViewPager) v.findViewById(R.id.main_content)).setCurrentItem(1);
        idle();
        // Page 1 is the video; drain clears the activities started so far so the next one read is
        // the player.
        drain(v);
        ViewPager pager = (ViewPager) v.findViewById(R.id.main_content);
        // The pager keeps several page views, and only the one whose play cover is visible is
        // clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View cover = pager.getChildAt(i).findViewById(R.id.img_play_video_cover_media_viewer);
            if (cover.getVisibility() == View.VISIBLE) cover.performClick();
        }
        Intent play = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // The player gets ACTION_VIEW with video/mp4 and the path of the cached video file.
        assertEquals(CacheManager.getInstance().getFile(ed, "v1", "mp4").getPath(), play.getData().getPath());
    }

    @Test
    public void newEntryFromCalendarTakesItsDayAndFromTagsItsTags() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.drawer_calendar).performClick();
        // The calendar drawer item takes effect once the drawer-closed callback runs; new entries
        // then carry the selected day in EXTRA_TS.
        main.onAppDrawerClosed(null);
        idle();
        Intent fromCalendar = newEntryIntent(main);
        long day = fromCalendar.getLongExtra("EXTRA_TS", -1);
        assertTrue(day > 0);
        EditorActivity ed = editor(fromCalendar);
        back(ed);
        finish(ed, "Day", "");
        // The saved entry's creation time equals EXTRA_TS.
        assertEquals(day, stored(ed, result(ed)[0]).getTimeCreated());

        // TagFragment.getNewDiaryItemBundle: the tags chosen in its tag cloud.
        Tags love = DbHelper.getInstance(main).getTagByKeyword("Love", diary(main));
        // Id -1 with EXTRA_EDIT true opens a new entry; EXTRA_TAG carries the tags it starts with.
        ed = editor(new Intent(main, EditorActivity.class).putExtra("EXTRA_DIARY_ITEM_ID", -1L).putExtra("EXTRA_EDIT", true)
                .putExtra("EXTRA_TS", System.currentTimeMillis()).putParcelableArrayListExtra("EXTRA_TAG", new ArrayList<>(Arrays.asList(love))));
        back(ed);
        finish(ed, "Tag", "");
        assertEquals(Collections.singleton("Love"), keys(DbHelper.getInstance(ed).getTagsByDiaryItemId(result(ed)[0], diary(ed))));
    }

    @Test
    public void readOnlySharedDiaryRefusesNewEntries() throws Exception {
        MainActivity main = main();
        Diary diary = DbHelper.getInstance(main).getDiaryById(diary(main), false);
        // The permission field is private, so reflection sets it to read-only before the diary is
        // stored and main is started again.
        Field permission = diary.getClass().getDeclaredField("mPermmisson");
        permission.setAccessible(true);
        permission.set(diary, Diary.DIARY_PERMISSION_RO);
        DbHelper.getInstance(main).updateDiary(diary);
        main = main();
        timeline(main).getView().findViewById(R.id.btnNewDiaryItem).performClick();
        // No editor is started, and the toast is dont_have_permission.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(main.getString(R.string.dont_have_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editorAsksForTheAppLock() throws Exception {
        MainActivity main = main();
        // With security and a PIN set, resetLastVisible makes the lock apply to the next activity
        // started.
        com.mivavan.diary.core.Config.SECURITY.setSecurity(main, "1");
        com.mivavan.diary.core.Config.SECURITY.setPIN(main, "4321");
        BaseActivity.resetLastVisible();
        EditorActivity ed = Robolectric.buildActivity(EditorActivity.class, openIntent(main, entry(main, "Locked", 1000L))).setup().get();
        // The editor first starts PINActivity for result.
        ShadowActivity.IntentForResult lock = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(PINActivity.class.getName(), lock.intent.getComponent().getClassName());
        // Cancelling the lock relaunches MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
        shadowOf(ed).receiveResult(lock.intent, Activity.RESULT_CANCELED, null);
        Intent relaunch = shadowOf(ed).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void swipeHintShowsOnceForADiaryOfSeveralEntries() throws Exception {
        MainActivity main = main();
        long id = entry(main, "One", 1000000L);
        entry(main, "Two", 2000000L);
        EditorActivity ed = editor(openIntent(main, id));
        // The swipe hint starts when the diary has several entries; pressing ok_hint in the hint
        // activity means the second open starts nothing.
        assertEquals(HintSwipeActivity.class.getName(), shadowOf(ed).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(HintSwipeActivity.class).setup().get().findViewById(R.id.ok_hint).performClick();
        ed = editor(openIntent(main, id));
        assertNull(shadowOf(ed).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheEntryAndPrintHandsThePageToThePrinter() throws Exception {
        MainActivity main = main();
        long id = entry(main, "Shared", 1000000L);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = mail.activityInfo.name = "mail";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        // A resolvable activity for the entry's own share intent, so the share submenu has an item
        // to choose.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(stored(main, id).genShareIntent(main), mail);
        EditorActivity ed = editor(openIntent(main, id));
        // Clears the activities started on open, such as the swipe hint, so the next one read is
        // the share intent.
        drain(ed);
        menu(ed, R.id.action_share);
        Menu share = ((Toolbar) page(ed).getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share).getSubMenu();
        // The first submenu item sends ACTION_SEND with the title as both subject and text.
        share.performIdentifierAction(share.getItem(0).getItemId(), 0);
        Intent sent = shadowOf(ed).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Shared", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Shared", sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

        // Reset so the null check sees only toasts shown by print.
        ShadowToast.reset();
        menu(ed, R.id.action_print);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The editor's in-app camera panel, opened from its toolbar button on a device with a back camera. */
    static BaseKeyboard cameraPanel(EditorActivity ed) throws Exception {
        shadowOf(ed.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(ed.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Camera index 0 gets a default CameraInfo so the panel has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        final BaseKeyboard camera = ed.getKeyboardHandler().findKeyboard("CameraKeyboard");
        camera.getToolBarButton().getButton().performClick();
        // The panel sets itself up asynchronously; mIsInited marks it ready.
        await(() -> camera.mIsInited);
        return camera;
    }

    @Test
    public void inAppCameraPanelTakesAPhoto() throws Exception {
        MainActivity main = main();
        // Robolectric's camera hands over a 100x100 picture; the photo is cropped to the panel's height (kept from the last soft keyboard).
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("keyboard_height", 80)
                .putBoolean(main.getString(R.string.key_use_camera_system), false).commit();
        EditorActivity ed = editor(newEntryIntent(main));
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        BaseKeyboard camera = cameraPanel(ed);
        camera.findViewById(R.id.camera_shutter).performClick();
        await(() -> lastUrl(ed).startsWith("javascript:reloadImg("));
        // The cached file for the uid in reloadImg, under the png extension, must not be empty.
        assertTrue(CacheManager.getInstance().getFile(ed, lastUrl(ed).split("'")[1], "png").length() > 0);
    }

    @Test
    public void inAppCameraTurnedOnInSettingsRecordsAVideoTheEntryKeeps() throws Exception {
        MainActivity main = main();
        // The "use system camera" switch is reached through the settings UI: advanced opens a
        // WrapperActivity holding a PreferenceFragment, where the switch starts on.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.pref_advanced).performClick();
        WrapperActivity page = Robolectric.buildActivity(WrapperActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        SwitchPreference system = (SwitchPreference) ((PreferenceFragment) page.getFragmentManager().findFragmentById(R.id.content))
                .findPreference(main.getString(R.string.key_use_camera_system));
        assertTrue(system.isChecked());
        system.setChecked(false);

        EditorActivity ed = editor(newEntryIntent(main));
        // A high-quality profile for camera 0 (MPEG-4, H.264, 320×240 at 30 fps, AAC) so the
        // recorder can be configured.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1000000, 30, 320, 240, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
        BaseKeyboard camera = cameraPanel(ed);
        // camera_mode switches the panel to video.
        camera.findViewById(R.id.camera_mode).performClick();
        View shutter = camera.findViewById(R.id.camera_shutter), stop = camera.findViewById(R.id.camera_stop);
        shutter.performClick();
        // Stop is shown once recording has started.
        await(() -> stop.getVisibility() == View.VISIBLE);
        FileOutputStream recorded = new FileOutputStream(new File(ed.getExternalCacheDir(), "tmp_video_record")); // what the device's recorder writes
        recorded.write(new byte[]{4, 5, 6});
        recorded.close();
        // Stop makes the editor insert the video and send updatePoster with its hash first;
        // copying into the cache finishes later, so the test waits for all three bytes.
        stop.performClick();
        await(() -> lastUrl(ed).startsWith("javascript:updatePoster(")); // of the video just inserted
        String hash = lastUrl(ed).split("'")[1];
        File video = CacheManager.getInstance().getFile(ed, hash, "mp4");
        await(() -> video.length() == 3);
        assertArrayEquals(new byte[]{4, 5, 6}, read(new FileInputStream(video)));

        // a pause releases the recorder: Stop is offered again only while recording
        shutter.performClick();
        await(() -> stop.getVisibility() == View.VISIBLE);
        // A second shutter press ends the recording.
        shutter.performClick();
        await(() -> stop.getVisibility() == View.GONE);

        back(ed);
        // This finish is answered with dirty true and a media list holding the video, so exactly
        // that video is stored with the entry.
        js(ed, "finishEditing", "Filmed", "", "", String.format("{\"medias\":[{\"url\":\"%s\",\"mimetype\":\"video/mp4\",\"hash\":\"%s\",\"poster\":\"\"}]}",
                new DiaryMedia("video/mp4", hash).mUrl, hash), true);
        assertEquals(Arrays.asList(new DiaryMedia("video/mp4", hash)), DbHelper.getInstance(ed).getAllMediaDataDiaryItem(result(ed)[0]));
    }
}
