/*
 * Checks the diary database rules through the helper returned by DbHelper.getInstance, running
 * against Robolectric's application context. Before each test, setUp clears the static singleton
 * fields of DbHelper and Config by reflection so both are rebuilt, then creates one diary,
 * "Trips", to hold every entry the tests add. The item helper builds an entry with an optional tag
 * and media hash and stores it. keys and titles turn results into string lists so whole lists can
 * be compared with assertEquals. The tests cover first-run seeding, listing, search and day
 * lookups, updates, and soft and permanent deletes.
 */
package com.mivavan.diary.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.core.model.ShareItem;
import com.mivavan.diary.core.model.Tags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The diary data rules the jobs rest on, through DbHelper.getInstance. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class DbHelperTest {
    /**
     * DAY2 is two days after DAY1 (2 × 86,400,000 ms), so the two entries fall on different
     * calendar days and DAY2 sorts as the newer one.
     */
    static final long DAY1 = 1700000000000L, DAY2 = DAY1 + 86400000L * 2;
    Context app;
    DbHelper db;
    long diaryId;

    @Before
    public void setUp() throws Exception {
        // Sets any static field named INSTANCE or instance on DbHelper and Config to null, so the
        // next getInstance does not return the object kept from an earlier test; a class without
        // that field name is skipped through NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{DbHelper.class, Config.class}) {
            for (String name : new String[]{"INSTANCE", "instance"}) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    f.set(null, null);
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        db = DbHelper.getInstance(app);
        Diary diary = new Diary(true);
        diary.setTitle("Trips");
        // Every entry the item helper makes is filed under this diary id.
        diaryId = db.insertDiary(diary);
    }

    /**
     * The tests read getId() from the returned object after this call, so they depend on
     * insertDiaryItem setting the new id on the entry.
     */
    DiaryItem item(String title, String content, long time, String tag, String hash) {
        DiaryItem item = new DiaryItem();
        item.setTitle(title);
        item.setContent(content);
        item.setTimeCreated(time);
        // A null tag or hash means the entry gets no tag or no media.
        if (tag != null) item.getArrayListTags().add(new Tags(tag));
        if (hash != null) item.getAssetLists().add(new DiaryMedia("image/*", hash));
        db.insertDiaryItem(item, diaryId);
        return item;
    }

    static List<String> keys(List<Tags> tags) {
        List<String> keys = new ArrayList<String>();
        // Each tag becomes "key:count", e.g. "trip:1" for a tag used by one entry, so the checks
        // cover usage counts as well as names.
        for (Tags t : tags) keys.add(t.getKey() + ":" + t.getCount());
        return keys;
    }

    static List<String> titles(List<DiaryItem> items) {
        List<String> titles = new ArrayList<String>();
        for (DiaryItem i : items) titles.add(i.getTitle());
        return titles;
    }

    @Test
    public void firstRunSeedsPresentDiaryWithHelpEntryAndTags() {
        // needInitData is true on an empty database and false once initData has run.
        assertTrue(db.needInitData());
        db.initData();
        assertFalse(db.needInitData());
        // initData makes the seeded diary the present diary in Config.
        long seeded = Config.get(app).getDiaryPresent();
        Diary diary = db.getDiaryById(seeded, true);
        assertEquals("My diary", diary.getTitle());
        DiaryItem help = diary.getArrayListDiaryItem().get(0);
        assertEquals(1, diary.getArrayListDiaryItem().size());
        assertEquals("Get started", help.getTitle());
        assertTrue(help.getContent().contains("<h2>Welcome"));
        assertEquals(0, help.getMoodId());
        assertEquals("1000", help.getUuid());
        // The three seeded tags start with a count of 0 because no entry uses them.
        assertEquals(Arrays.asList("Love:0", "Family:0", "Job:0"), keys(db.getTagsByDiary(seeded, false)));
        assertFalse(Config.get(app).isPrePremium());
    }

    @Test
    public void entriesWithTagsAndMediaAreListedSearchedAndFoundByDay() {
        DiaryItem beach = item("Beach", "sun and sand", DAY1, "trip", "h1");
        DiaryItem lunch = item("Lunch", "pasta", DAY2, null, null);
        // Storing an entry that is already stored returns 0 instead of a new id.
        assertEquals(0, db.insertDiaryItem(beach, diaryId));

        DiaryItem read = db.getDiaryItemByDiaryItemId(beach.getId(), true);
        assertEquals(Arrays.asList("trip:1"), keys(read.getArrayListTags()));
        assertEquals("h1", read.getAssetLists().get(0).mHash);
        assertEquals("image/*", read.getAssetLists().get(0).mMimetype);
        // Entries list newest first, so Lunch (DAY2) comes before Beach (DAY1).
        assertEquals(Arrays.asList("Lunch", "Beach"), titles(db.getDiaryItemsByDiaryId(diaryId)));
        // With true, entries without a tag are counted under an extra "Untagged" row; here that is
        // Lunch.
        assertEquals(Arrays.asList("trip:1", "Untagged:1"), keys(db.getTagsByDiary(diaryId, true)));
        Tags trip = db.getTagByKeyword("trip", diaryId);
        assertEquals(Arrays.asList("Beach"), titles(db.getListDiaryItemInTag(trip, new ArrayList<DiaryItem>())));
        // A Tags with id -1 and an empty key asks for the entries that have no tag at all.
        assertEquals(Arrays.asList("Lunch"), titles(db.getListDiaryItemNoInTag(new Tags(-1, ""), diaryId)));

        // "sand" occurs only in Beach's content, so the cursor holds one row.
        Cursor found = db.getDiaryItemsCursor(diaryId, "sand");
        assertEquals(1, found.getCount());
        found.close();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(DAY2);
        assertEquals(Arrays.asList("Lunch"), titles(db.getDiaryByDay(diaryId, day).getArrayListDiaryItem()));
        // getDiaryCountPerDay is keyed by day of month; the value for DAY2's day is the Lunch
        // entry.
        assertEquals(lunch.getId(), db.getDiaryCountPerDay(diaryId, day).get(day.get(Calendar.DAY_OF_MONTH)).getId());
    }

    @Test
    public void updateRewritesFieldsTagsAndMedia() {
        DiaryItem beach = item("Beach", "sun", DAY1, "trip", "h1");
        beach.setTitle("Beach day");
        beach.getArrayListTags().clear();
        beach.getArrayListTags().add(new Tags("holiday"));
        beach.getAssetLists().add(new DiaryMedia("video/mp4", "h2"));
        db.updateDiaryItem(beach);

        DiaryItem read = db.getDiaryItemByDiaryItemId(beach.getId(), true);
        assertEquals("Beach day", read.getTitle());
        assertEquals(Arrays.asList("holiday:1"), keys(read.getArrayListTags()));
        assertEquals(2, read.getAssetLists().size());
        // A tag no entry uses any more stays in the diary with count 0, and the new tag is added
        // with count 1.
        assertEquals(Arrays.asList("trip:0", "holiday:1"), keys(db.getTagsByDiary(diaryId, false)));
    }

    @Test
    public void softDeleteHidesAndHardDeleteRemovesWithLinks() {
        DiaryItem beach = item("Beach", "sun", DAY1, "trip", "h1");
        DiaryItem lunch = item("Lunch", "pasta", DAY2, "food", "h2");
        // A soft delete drops the entry from the normal list and puts it in the deleted list.
        db.maskdeleteDiaryItem(beach);
        assertEquals(Arrays.asList("Lunch"), titles(db.getDiaryItemsByDiaryId(diaryId)));
        assertEquals(Arrays.asList("Beach"), titles(db.getListDiaryItemDelete()));
        // deleteOneDiaryItem removes the row and its media; its tags stay in the diary with their
        // counts down to 0.
        db.deleteOneDiaryItem(lunch);
        assertNull(db.getDiaryItemByDiaryItemId(lunch.getId(), true));
        assertTrue(db.getAllMediaDataDiaryItem(lunch.getId()).isEmpty());
        assertEquals(Arrays.asList("trip:0", "food:0"), keys(db.getTagsByDiary(diaryId, false)));

        // A permanent item delete keeps the shares of the diary whose server id equals its own.
        ShareItem share = new ShareItem();
        share.setDiary_server_id(77);
        db.insertShareItem(share);
        beach.setServerId(77);
        db.updateDiaryItem(beach);
        db.deleteDiaryItemPermanen(77, beach);
        assertNull(db.getDiaryItemByDiaryItemId(beach.getId(), false));
        assertTrue(db.checkDiaryIsSharing(77));

        Diary diary = db.getDiaryById(diaryId, false);
        // A soft-deleted diary is no longer counted by getCountDiary.
        db.maskdeleteDiary(diary);
        assertEquals(0, db.getCountDiary());
        // An entry can still be filed under the diary while it is soft-deleted.
        DiaryItem kept = item("Kept", "x", DAY1, "trip", "h3");
        // deleteDiary takes away the diary together with its entries, their media and the diary's
        // tags.
        db.deleteDiary(diary);
        assertEquals(0, db.getAllDiary(false).size());
        assertNull(db.getDiaryItemByDiaryItemId(kept.getId(), false));
        assertTrue(db.getAllMediaDataDiaryItem(kept.getId()).isEmpty());
        assertTrue(db.getTagsByDiary(diaryId, false).isEmpty());
    }
}
