/*
 * Robolectric tests of the backup page opened from settings. The cases are backing up one diary
 * and restoring it into another, importing another app's zip picked through the file picker,
 * failing on archives with a date that cannot be parsed, and deleting a backup file. The screens
 * are built by hand from captured intents, and their results are returned with receiveResult.
 * Background work is awaited with waitUntil, which pumps the main looper. A restore counts as
 * finished when its progress dialog closes, and reloaded then tells success from failure by the
 * load_data_diary_item broadcast.
 */
package com.mivavan.diary.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.mivavan.diary.R;
import com.mivavan.diary.TestApp;
import com.mivavan.diary.activity.DiaryManager;
import com.mivavan.diary.activity.WrapperActivity;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.settings.SettingsActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Backup, restore, Diaro import and delete, each from the backup page that settings opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BackupTest {
    /**
     * The bytes every test image holds; zip writes them for any entry given null content.
     */
    static final byte[] PHOTO = {1, 2, 3, 4, 5};
    Application app;
    DbHelper db;
    /**
     * Robolectric's external storage root, under which the archives are written and listed.
     */
    File ext;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // Storage is reported as mounted, so the backup code finds a usable external directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ext = Environment.getExternalStorageDirectory();
        db = DbHelper.getInstance(app);
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms each, about ten seconds; the condition must then hold or the
        // test fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    long diary(String title) {
        Diary diary = new Diary(true);
        diary.setTitle(title);
        // Returns the new diary's row id, which chooseDiary uses to pick it.
        return db.insertDiary(diary);
    }

    /** Settings → backup item → WrapperActivity page 3, as the app opens it. */
    WrapperActivity openBackupPage() {
        // The backup item in settings starts WrapperActivity. Its captured intent is built into
        // that activity, and the looper is idled so the page's fragment and file list are loaded.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.pref_backup).performClick();
        Intent page = shadowOf(settings).getNextStartedActivity();
        WrapperActivity wrapper = Robolectric.buildActivity(WrapperActivity.class, page).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return wrapper;
    }

    static BackupFragment fragment(Activity wrapper) {
        return (BackupFragment) wrapper.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps row `row` of the backup list and picks `action` in its popup menu. */
    static void rowAction(Activity wrapper, int row, int action) {
        ListView list = (ListView) wrapper.findViewById(R.id.listBackUpFileZipFragmentBackUpRestore);
        // The adapter builds a fresh view for the row, and clicking that view is expected to open
        // the row's popup menu, which ShadowPopupMenu records.
        list.getAdapter().getView(row, null, list).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The action is picked by calling the popup's item listener directly with that menu item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
    }

    /** Answers the DiaryManager request the page made by choosing `diaryId` in it. */
    static void chooseDiary(Activity wrapper, long diaryId) {
        // The page must have started DiaryManager for a result; its list is then searched by row
        // id and the matching row clicked.
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(wrapper).getNextStartedActivityForResult();
        assertEquals(DiaryManager.class.getName(), req.intent.getComponent().getClassName());
        DiaryManager manager = Robolectric.buildActivity(DiaryManager.class, req.intent).setup().get();
        ListView list = (ListView) manager.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Diary) list.getAdapter().getItem(i)).getId() == diaryId) {
                list.performItemClick(null, i, i);
            }
        }
        // DiaryManager's result code and intent go back to the page, which carries on with the
        // backup or restore.
        shadowOf(wrapper).receiveResult(req.intent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
    }

    boolean reloaded() {
        // Every broadcast sent since the test began is checked, so a reload at any point counts.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("load_data_diary_item".equals(i.getAction())) return true;
        }
        return false;
    }

    static boolean progressClosed() {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only when the latest dialog is a ProgressDialog no longer showing; if an alert
        // opened after it, this stays false.
        return d instanceof ProgressDialog && !d.isShowing();
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        // Reads in 1024-byte chunks until read returns -1, then closes the stream.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    static void zip(File file, String... nameAndContent) throws Exception {
        // The parent folders are created first, since FileOutputStream does not create them.
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // The arguments come as name and content pairs, and a null content writes PHOTO; for
        // example "media/photo/p1.jpg", null adds an image entry.
        for (int i = 0; i < nameAndContent.length; i += 2) {
            zip.putNextEntry(new ZipEntry(nameAndContent[i]));
            zip.write(nameAndContent[i + 1] == null ? PHOTO : nameAndContent[i + 1].getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.close();
    }

    DiaryItem entry(String title, String content, long time, Tags tag, String hash) {
        DiaryItem item = new DiaryItem();
        item.setTitle(title);
        item.setContent(content);
        item.setContent_visible(title + " text");
        item.setTimeCreated(time);
        // An entry with a photo gets a location and one without gets an empty location, so the
        // restore is checked both ways.
        item.setLocation(hash == null ? "" : "Lisbon");
        item.setLatitude(38.7);
        item.setLongitude(-9.1);
        item.setMoodId(2);
        ArrayList<Tags> tags = new ArrayList<Tags>();
        tags.add(tag);
        item.setArrayListTags(tags);
        // The media refers to the hash, and the content names it as well, so the restore can
        // rewrite both.
        if (hash != null) item.getAssetLists().add(new DiaryMedia("image/png", hash));
        return item;
    }

    @Test
    public void backUpDiaryThenRestoreIntoAnotherDiary() throws Exception {
        // Both diaries get a travel tag, and after the restore the target must still have only one
        // tag.
        long from = diary("Trip"), into = diary("Copy");
        Tags tag = db.insertTag(new Tags("travel"), from);
        db.insertTag(new Tags("travel"), into);
        String hash = "photo-1";
        // The photo's bytes are put in the cache under its hash, where the backup reads them.
        CacheManager.getInstance().putInputStream(hash, new ByteArrayInputStream(PHOTO), "png");
        // The first entry carries the photo in its content and in its media list; the second has
        // an empty title and no media.
        db.insertDiaryItem(entry("Day 1", "<p>Sunny</p><img hash=\"" + hash + "\">", 1700000000000L, tag, hash), from);
        db.insertDiaryItem(entry("", "<p>Rain</p>", 1700100000000L, tag, null), from);

        WrapperActivity wrapper = openBackupPage();
        // New backup first asks for a diary and then for confirmation; the positive button starts
        // the backup.
        fragment(wrapper).getView().findViewById(R.id.btnNewBackUp).performClick();
        chooseDiary(wrapper, from);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final ListView list = (ListView) wrapper.findViewById(R.id.listBackUpFileZipFragmentBackUpRestore);
        // The backup is written in the background, and the list shows one file once it is done.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        String[] files = new File(ext, "BetterDiary/backup").list();
        assertEquals(1, files.length);
        // The file name starts with the diary title and an underscore and ends in .zip.
        assertTrue(files[0].startsWith("Trip_") && files[0].endsWith(".zip"));

        rowAction(wrapper, 0, R.id.action_menu_restore);
        chooseDiary(wrapper, into);
        waitUntil(BackupTest::progressClosed);
        assertTrue(reloaded());

        ArrayList<DiaryItem> original = db.getDiaryById(from, true).getArrayListDiaryItem();
        ArrayList<DiaryItem> copy = db.getDiaryById(into, true).getArrayListDiaryItem();
        assertEquals(2, copy.size());
        assertEquals(1, db.getTagsByDiary(into, false).size());
        for (DiaryItem a : original) {
            DiaryItem b = null;
            // Entries are matched by creation time, because their ids change in the restore.
            for (DiaryItem c : copy) if (c.getTimeCreated() == a.getTimeCreated()) b = c;
            assertEquals(a.getTitle(), b.getTitle());
            assertEquals(a.getContent_visible(), b.getContent_visible());
            assertEquals(a.getLocation(), b.getLocation());
            assertEquals(a.getLatitude(), b.getLatitude(), 1e-9);
            assertEquals(a.getMoodId(), b.getMoodId());
            ArrayList<Tags> tags = db.getTagsByDiaryItemId(b.getId(), into);
            assertEquals(1, tags.size());
            assertEquals("travel", tags.get(0).getKey());
            assertEquals(a.getAssetLists().size(), b.getAssetLists().size());
            if (!b.getAssetLists().isEmpty()) {
                String newHash = b.getAssetLists().get(0).mHash;
                // The restored photo gets a new hash, the content's old hash is replaced by it,
                // and the cache holds the same bytes under the new hash.
                assertNotEquals(hash, newHash);
                assertEquals(a.getContent().replace(hash, newHash), b.getContent());
                assertArrayEquals(PHOTO, read(CacheManager.getInstance().getInputStream(newHash, "png")));
            } else {
                assertEquals(a.getContent(), b.getContent());
            }
        }
    }

    /**
     * Two entries. e1 has a tag, a location and a photo that is in the archive; e2 has none of
     * these, and its photo is missing from the archive. Each test replaces DATE with either a
     * number or a word that cannot be parsed.
     */
    static final String DIARO_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n"
            + "<table name=\"diaro_tags\">\n<r>\n<uid>t1</uid>\n<title>beach</title>\n</r>\n</table>\n"
            + "<table name=\"diaro_locations\">\n<r>\n<uid>l1</uid>\n<address>Porto</address>\n"
            + "<lat>41.1</lat>\n<long>-8.6</long>\n</r>\n</table>\n"
            + "<table name=\"diaro_entries\">\n"
            + "<r>\n<uid>e1</uid>\n<date>DATE</date>\n<title>Sea</title>\n<text>Swim &amp; sun</text>\n"
            + "<location_uid>l1</location_uid>\n<tags>,t1,</tags>\n<tag_count>1</tag_count>\n</r>\n"
            + "<r>\n<uid>e2</uid>\n<date>1700200000000</date>\n<title></title>\n<text>Home</text>\n"
            + "<location_uid></location_uid>\n<tags></tags>\n<tag_count>0</tag_count>\n</r>\n</table>\n"
            + "<table name=\"diaro_attachments\">\n"
            + "<r>\n<uid>a1</uid>\n<entry_uid>e1</entry_uid>\n<type>photo</type>\n<filename>p1.jpg</filename>\n</r>\n"
            + "<r>\n<uid>a2</uid>\n<entry_uid>e2</entry_uid>\n<type>photo</type>\n<filename>gone.jpg</filename>\n</r>\n"
            + "</table>\n</data>\n";

    /** A Diaro zip picked anywhere on storage: the XML, a file of no known type, then the image. */
    @Test
    public void importDiaroZipPickedOnStorage() throws Exception {
        long into = diary("Imported");
        db.insertTag(new Tags("beach"), into);
        // The archive sits in Download, away from the backup folders the list reads, so it has to
        // be reached through the picker. The entry of unknown type lies between the XML and the
        // image.
        zip(new File(ext, "Download/diaro.zip"), "DiaroBackup.xml", DIARO_XML.replace("DATE", "1700000000000"),
                "media/readme.qqq", "?", "media/photo/p1.jpg", null);

        WrapperActivity wrapper = openBackupPage();
        // The menu item starts RestorePickerActivity for a result.
        shadowOf(wrapper).clickMenuItem(R.id.action_choose_file);
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(wrapper).getNextStartedActivityForResult();
        final RestorePickerActivity picker = Robolectric.buildActivity(RestorePickerActivity.class, req.intent).setup().get();
        final ListView files = (ListView) picker.findViewById(R.id.listFileActivityRestorePicker);
        // The picker fills its list in the background, so each name is awaited before it is
        // clicked: first the folder, then the file.
        for (final String name : new String[]{"Download", "diaro.zip"}) {
            waitUntil(() -> indexOf(files, name) >= 0);
            int i = indexOf(files, name);
            files.performItemClick(null, i, i);
        }
        assertEquals(new File(ext, "Download/diaro.zip").getPath(),
                shadowOf(picker).getResultIntent().getStringExtra("extra_restore_path_selected"));
        shadowOf(wrapper).receiveResult(req.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The dialog that follows is answered with its second item (index 1).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        chooseDiary(wrapper, into);
        waitUntil(BackupTest::progressClosed);
        assertTrue(reloaded());

        ArrayList<DiaryItem> items = db.getDiaryById(into, true).getArrayListDiaryItem();
        assertEquals(2, items.size());
        // Imported entries keep the uid from the archive, which tells the two apart.
        DiaryItem sea = items.get(0).getUuid().equals("e1") ? items.get(0) : items.get(1);
        DiaryItem home = sea == items.get(0) ? items.get(1) : items.get(0);
        assertEquals("Sea", sea.getTitle());
        assertEquals("Porto", sea.getLocation());
        assertEquals(41.1, sea.getLatitude(), 1e-9);
        assertEquals("beach", db.getTagsByDiaryItemId(sea.getId(), into).get(0).getKey());
        // The diary's existing beach tag is reused rather than added a second time.
        assertEquals(1, db.getTagsByDiary(into, false).size());
        assertEquals(1, sea.getAssetLists().size());
        String hash = sea.getAssetLists().get(0).mHash;
        // The content starts with the text as the XML escaped it, so &amp; remains, and it names
        // the new image's hash.
        assertTrue(sea.getContent().startsWith("Swim &amp; sun") && sea.getContent().contains(hash));
        assertArrayEquals(PHOTO, read(CacheManager.getInstance().getInputStream(hash, "png")));
        assertEquals("", home.getTitle());
        assertEquals(0, db.getTagsByDiaryItemId(home.getId(), into).size());
        // The photo missing from the archive is skipped, leaving the second entry with no media.
        assertEquals(0, home.getAssetLists().size());
    }

    static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares file names, and returns -1 when the name is absent, which keeps waitUntil
            // waiting.
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        return -1;
    }

    /** A Diaro backup and an app backup with a bad number are reported as failed, not as reloads of nothing. */
    @Test
    public void archivesWithBadNumberFail() throws Exception {
        long into = diary("Imported");
        // Both archives hold a date that cannot be parsed.
        zip(new File(ext, "Diaro/backup/bad.zip"), "DiaroBackup.xml", DIARO_XML.replace("DATE", "tomorrow"));
        zip(new File(ext, "BetterDiary/backup/bad.zip"), "BetterDiaryBackup.xml",
                "<backup><table name=\"diary_entries\"><item><uid>u1</uid><date>soon</date></item></table></backup>");
        WrapperActivity wrapper = openBackupPage();
        // Rows 0 and 1 hold the two archives in list order; each is restored into the same diary
        // and each must fail.
        for (int row = 0; row < 2; row++) {
            rowAction(wrapper, row, R.id.action_menu_restore);
            chooseDiary(wrapper, into);
            waitUntil(BackupTest::progressClosed);
        }
        // No reload broadcast and no entries: the failed restores leave the diary empty.
        assertFalse(reloaded());
        assertEquals(0, db.getDiaryById(into, true).getArrayListDiaryItem().size());
    }

    @Test
    public void deleteBackupFile() throws Exception {
        File backup = new File(ext, "Diaro/backup/old.zip");
        // A minimal archive is enough for the list to show one row.
        zip(backup, "DiaroBackup.xml", "<data/>");
        WrapperActivity wrapper = openBackupPage();
        ListView list = (ListView) wrapper.findViewById(R.id.listBackUpFileZipFragmentBackUpRestore);
        assertEquals(1, list.getAdapter().getCount());
        rowAction(wrapper, 0, R.id.action_menu_delete);
        // Deletion waits for the confirmation dialog; after its positive button and an idle
        // looper, both the file and its row must be gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(backup.exists());
        assertEquals(0, list.getAdapter().getCount());
    }
}
