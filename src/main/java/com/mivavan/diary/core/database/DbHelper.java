/*
 * Stores a diary app's local data in one SQLite database: diaries, diary items, media rows keyed
 * by hash, tags and the links between tags and items, share records, accounts and home-screen
 * widget settings. A single lazily built instance opens a writable database through the inner
 * SQLiteOpenHelper subclass, which creates eight tables on a fresh install and applies cumulative
 * steps on upgrade. Read methods query a table, walk the cursor and turn rows into model objects
 * with the mapFromCursor helpers, and those helpers run further queries for tags, media, diary
 * server ids and sharing state, so one read can fan out into many queries. Write methods build
 * ContentValues and insert, update or delete; inserting or updating an item also rewrites its tag
 * links, upserts its media rows and broadcasts a widget refresh. Soft deletion stores -1 in
 * _deleted (delete_ for shares), and many reads filter those rows out.
 */
package com.mivavan.diary.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.R;
import com.mivavan.diary.core.model.AccountItem;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.core.model.PlaceModel;
import com.mivavan.diary.core.model.ShareItem;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.core.model.Widget44Infor;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.core.util.StorageUtil;
import com.mivavan.util.PrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained only through getInstance because the constructor is private. If opening the database
 * fails, the constructor only prints the stack trace and mDb stays null for the life of the
 * instance.
 */
public class DbHelper {

    /**
     * Context from the first getInstance call; used for string and raw resources, preferences,
     * widget and change broadcasts, and media cache file paths.
     */
    private Context mContext;

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built helper.
     */
    private static volatile DbHelper INSTANCE;

    /**
     * Single writable connection shared by every query and write in this class; no method opens or
     * closes another one.
     */
    private SQLiteDatabase mDb;
    /**
     * Kept so the connection's owner stays reachable; its onCreate and onUpgrade run inside
     * getWritableDatabase.
     */
    private DatabaseHelper mDbHelper;

    /**
     * Only initData synchronizes on this, so it serializes concurrent seeding calls and nothing
     * else.
     */
    Object lock = new Object();

    /**
     * Double-checked locking: the unsynchronized check keeps later calls lock-free, the second
     * check inside the lock stops two threads that both saw null from building two helpers. The
     * context passed by later callers is ignored.
     */
    public static DbHelper getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (DbHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DbHelper(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Opening the database here runs table creation or upgrades synchronously on the thread that
     * first calls getInstance.
     */
    private DbHelper(Context context) {
        this.mContext = context;
        try {
            // Database file name "MyDiary" at schema version 9; onUpgrade's last step handles
            // installs older than 9, so raising this number needs a matching step there.
            mDbHelper = new DatabaseHelper(mContext, "MyDiary", null,
                    9);
            mDb = mDbHelper.getWritableDatabase();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan by local id, used by getListDiaryItemInTag to avoid adding an item that is
     * already in the caller's list.
     */
    private boolean checkDiaryItemInList(long diaryItemId, ArrayList<DiaryItem> diaryItems) {
        for (DiaryItem diaryItem : diaryItems) {
            if (diaryItem.getId() == diaryItemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a share row by its server share id and returns its local _id, or -1 when none exists
     * or the query fails; insertOrAddUpdateShareItem uses -1 to choose insert over update.
     */
    private long checkExitShareItem(ShareItem shareItem) {
        long id = -1;
        final String selection = "_share_server_id = ? ";
        final String[] selectionArgs = {
                String.valueOf(shareItem.getId_server_share())};
        Cursor cursor = mDb.query("ManageShare",
                Tables.ManagerShare.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column 0 of Tables.ManagerShare.COLUMNS is read as the local _id, the same
                    // position getShareItemFromCursor uses for the id.
                    id = cursor.getLong(0);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return id;
    }

    /**
     * True when a media row with this hash already belongs to this item; false when there is none,
     * the cursor is null or the query throws. insertMediaList uses it to choose between update and
     * insert.
     */
    private boolean checkExitsMediaOnLocal(String hash, long diaryItemId) {
        final String selection = "_md5 = ?  AND _diary_item_id = ?";
        final String[] selectionArgs = {String.valueOf(hash),
                String.valueOf(diaryItemId)};
        Cursor cursor = mDb.query("MediaData",
                Tables.MediaData.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return false;
    }

    /**
     * Parses a diary item's _context JSON into a place. Each field is read on its own, so a
     * missing address becomes "" and a missing or non-numeric lat or lng becomes 0; null comes
     * back only when the text is not a JSON object. Example: {"address":"X","lat":"1.5"} gives
     * location "X", lat 1.5, lng 0.
     */
    private PlaceModel convertLocation(String content) {
        try {
            String location = "";
            double lat = 0;
            double lng = 0;
            JSONObject jsonObject = new JSONObject(content);
            try {
                location = jsonObject.getString("address");
            } catch (JSONException e) {
            }

            try {
                // getString also returns numeric JSON values as text, so both "1.5" and 1.5 parse
                // here.
                lat = Double.parseDouble(jsonObject
                        .getString("lat"));
            } catch (NumberFormatException | JSONException e) {
            }

            try {
                lng = Double.parseDouble(jsonObject
                        .getString("lng"));
            } catch (NumberFormatException | JSONException e) {
            }
            return new PlaceModel(location, lat, lng);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Counts link rows for one tag through cursor.getCount, without checking whether the linked
     * items are soft-deleted. mapFromCursorToTags calls this once per tag, so reading n tags costs
     * n extra queries.
     */
    private int getCountTag(long tabId) {
        Cursor cursor = mDb.query("TagDiaryItems", null,
                "_tab_id = ?",
                new String[]{String.valueOf(tabId)}, null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
        }

        tryCloseCursor(cursor);

        return count;
    }

    /**
     * Returns the diary's non-deleted items created on the calendar day of cal, newest first, with
     * tags loaded. Rows whose _time_created equals an earlier row's value are skipped, so two
     * items saved in the same millisecond yield one entry.
     */
    private ArrayList<DiaryItem> getDiaryItemByDay(Diary diary,
                                                   Calendar cal) {
        ArrayList<DiaryItem> diaryItems = new ArrayList<DiaryItem>();

        Calendar c = Calendar.getInstance();
        // clear() drops every field, including time zone offsets already computed, so the instant
        // depends only on the year, month and day copied from cal plus the explicit zero time.
        c.clear();
        c.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
        c.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        c.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        long time = c.getTimeInMillis();
        // Adding one day rolls across months and years, so 31 January gives a half-open range
        // ending at 1 February midnight in the default time zone.
        c.add(Calendar.DAY_OF_MONTH, 1);
        long nextDay = c.getTimeInMillis();

        String selection = "_diary_id = ?  AND _deleted != ? AND _time_created >= ? AND _time_created < ? ";
        String[] selectionArgs = {String.valueOf(diary.getId()),
                String.valueOf(-1),
                String.valueOf(time), String.valueOf(nextDay)};

        Cursor cursor = mDb.query("DiaryItem",
                Tables.DiaryItem.COLUMNS, selection, selectionArgs, null,
                null, "_time_created DESC ");
        try {
            // Creation times already taken; contains is a linear scan, so a day with k items costs
            // about k squared comparisons.
            ArrayList<Long> timeG = new ArrayList<Long>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Index 4 is read as _time_created, so that column must stay fifth in
                        // Tables.DiaryItem.COLUMNS.
                        long timeCreated = cursor.getLong(4);
                        if (!timeG.contains(timeCreated)) {
                            timeG.add(timeCreated);
                        } else {
                            // continue inside do-while jumps to the moveToNext condition, so the
                            // cursor still advances past the skipped row.
                            continue;
                        }
                        DiaryItem diaryItem = mapFromCursorToDiaryItem(cursor, true);
                        diaryItems.add(diaryItem);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return diaryItems;
    }

    /**
     * Linear scan of already loaded tags by local id; null when the id is not in the list.
     */
    private Tags getTagInList(long id, ArrayList<Tags> list) {
        for (Tags tags: list) {
            if (tags.getId() == id) {
                return tags;
            }
        }
        return null;
    }

    /**
     * Seeds three tags whose keys come from localized string resources, each inserted with
     * _deleted 0 into the given diary.
     */
    private void initDataTag(long diaryId) {
        insertTag(new Tags(mContext.getResources().getString(R.string.tag_default_love)), diaryId);
        insertTag(new Tags(mContext.getResources().getString(R.string.tag_default_family)), diaryId);
        insertTag(new Tags(mContext.getResources().getString(R.string.tag_default_job)), diaryId);
    }

    /**
     * Plain insert with no duplicate check; insertMediaList is the caller that checks hash and
     * item first.
     */
    private void insertMediaListDiaryItem(DiaryMedia media,
                                          long diaryItemId) {
        final ContentValues values = new ContentValues();
        values.put("_md5", media.mHash);
        values.put("_sync", media.sync);
        values.put("_minetype", media.mMimetype);
        values.put("_diary_item_id", diaryItemId);
        mDb.insert("MediaData", null, values);
    }

    /**
     * Reads columns by name, so it works both for queries using Tables.DiaryItem.COLUMNS and for
     * the explicit column list in getListDiaryItemNoInTag. Any exception is printed and the item
     * comes back with the fields set so far and defaults for the rest.
     */
    private DiaryItem mapFromCursorToDiaryItem(Cursor cursor, boolean needMedia) {
        DiaryItem diaryItem = new DiaryItem();
        try {
            int id = cursor.getColumnIndex("_id");
            int title = cursor.getColumnIndex("_title");
            int content = cursor.getColumnIndex("_content");
            int content_vissual = cursor
                    .getColumnIndex("_content_visible");
            int timeCreated = cursor
                    .getColumnIndex("_time_created");
            int _lastSycn = cursor
                    .getColumnIndex("_time_last_sycn");
            int timeEdit = cursor.getColumnIndex("_time_edit");
            int contextListAsset = cursor
                    .getColumnIndex("_context");
            int idDiary = cursor.getColumnIndex("_diary_id");
            int idServer = cursor.getColumnIndex("_server_id");
            int poster = cursor.getColumnIndex("_poster");
            int create_by = cursor.getColumnIndex("_create_by");
            int create_name = cursor
                    .getColumnIndex("_create_name");
            int create_path_image = cursor
                    .getColumnIndex("_create_path_image");
            int uuid = cursor
                    .getColumnIndex("uuid");
            // The _id and _diary_id values are read with getInt although they are stored as longs
            // elsewhere in this class.
            diaryItem.setId(cursor.getInt(id));
            diaryItem.setTitle(cursor.getString(title));
            diaryItem.setContent(cursor.getString(content));
            diaryItem.setContent_visible(cursor.getString(content_vissual));
            diaryItem.setTimeCreated(cursor.getLong(timeCreated));
            diaryItem.setTimeEdit(cursor.getLong(timeEdit));
            diaryItem.convertJsontoContext(cursor.getString(contextListAsset));
            diaryItem.setTimeLastSync(cursor.getLong(_lastSycn));
            diaryItem.setIdDiary(cursor.getInt(idDiary));
            // The flag only decides whether tags are loaded; media rows are loaded further down
            // either way, so needMedia false still costs a MediaData query.
            if (needMedia)
                diaryItem.setArrayListTags(getTagsByDiaryItemId(diaryItem.getId(), diaryItem.getIdDiary()));
            diaryItem.setServerId(cursor.getLong(idServer));
            // One extra Diary query per mapped item; -1 when the diary row is gone.
            diaryItem.setIdserverDiary(getServerIdOfDiary(diaryItem
                    .getIdDiary()));
            diaryItem.setPoster(cursor.getString(poster));
            diaryItem.setCreateBy(cursor.getString(create_by));
            diaryItem.setCreateName(cursor.getString(create_name));
            diaryItem.setAssetLists(getAllMediaDataDiaryItem(diaryItem.getId()));
            diaryItem.setCreateImagePath(cursor.getString(create_path_image));
            diaryItem.setUuid(cursor.getString(uuid));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return diaryItem;
    }

    /**
     * Reads a whole raw resource into a String using available() as the buffer size and a single
     * read call, decoded with the platform default charset. Any failure yields "" because every
     * exception is swallowed.
     */
    private String readRawFile(int resId) {
        String _result = "";
        InputStream raw = null;
        try {
            raw = mContext.getResources()
                    .openRawResource(resId);
            byte[] bts = new byte[raw.available()];
            raw.read(bts);
            _result = new String(bts);
        } catch (Exception e) {
        } finally {
            if (raw != null) {
                try {
                    raw.close();
                } catch (IOException e) {
                }
            }
        }
        return _result;
    }

    /**
     * Close the cursor if that is was opened, if not null and not closed
     *
     * @param cursor
     */
    public static void tryCloseCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Update the list of tags for <code>item</code>
     *
     * @param item     to be updated
     */
    private void updateItemTags(DiaryItem item) {
        // Clear all tags for diary item
        for (Tags tags : getTagsByDiaryItemId(item.getId(), item.getIdDiary())) {
            // Passing both tag and item removes only that one link. The old tags come from
            // getTagsByDiaryItemId, which drops tags that are soft-deleted or outside the item's
            // diary, so links to those tags are left in place.
            deleteTagItemRelationship(tags, item);
        }

        // Insert new tags
        for (final Tags tags : item.getArrayListTags()) {

            // Each incoming tag is resolved in this order: by server id across all diaries, then
            // by exact key within the item's diary, and only then inserted as a new row.
            Tags tagFound = null;

            // Find tag by id server ID
            if(tags.getServerID() > 0) {
                // A server id of 0 or less is treated as absent and skips this lookup.
                tagFound = getTagByServerID(tags.getServerID());
            }

            if(tagFound != null) {

                // Found tag serverID, to corresponding tag in local, update tag keyword if needs
                if(!tagFound.getKey().equals(tags.getKey())) {
                    tagFound.setKey(tags.getKey());
                    // updateTag also filters on this item's diary id, so a tag found by server id
                    // in another diary is not changed.
                    updateTag(tagFound, item.getIdDiary());
                    Logging.e("Update tag(%s %s) keyword to %s",tags.getId(), tags.getKey(), tags.getKey());
                }
            } else {

                // Cannot find tag by serverID, find by key words
                tagFound = getTagByKeyword(tags.getKey(), item.getIdDiary());
                // Found by key: the local row keeps its own server id unless it has none
                // (negative) and the incoming tag carries a positive one.
                if(tagFound != null) {
                    // Corresponding tag found
                    // Update serverID if local server ID not avalable
                    if (tagFound.getServerID() < 0 && tags.getServerID() > 0) {
                        tagFound.setServerID(tags.getServerID());
                        updateTag(tagFound, item.getIdDiary());
                        Logging.e("Update tag(%s %s) serverID %s",tags.getId(), tags.getKey(), tags.getServerID());
                    }

                } else {
                    // Cannot find tag corresponding to this tag, insert it
                    tagFound = insertTag(tags, item.getIdDiary());
                    Logging.e("Insert tag(%s %s) to diary (%s)",tags.getId(), tags.getKey(), item.getIdDiary());
                }
            }

            // Update relationship
            insertTagTodiaryItem(item.getId(), tagFound.getId());
            Logging.e("Insert tag(%s %s %s) to item %s", tagFound.getKey(), tagFound.getId(), tagFound.getServerID(), item.getTitle());
        }
    }

    /**
     * Broadcasts a widget refresh carrying the diary id and the item id; the receiver is
     * registered elsewhere under this action string.
     */
    private void updateWidget4x3ByDiaryId(Context context, final long idDiary, final long idDiaryItem) {
        Intent updateWidgetIntent = new Intent("com.mivavan.diary.ACTION_UPDATE_WIDGET_34_BY_ID");
        updateWidgetIntent.putExtra("EXTRA_DIARY_ID", idDiary);
        updateWidgetIntent.putExtra("extra_id", idDiaryItem);
        context.sendBroadcast(updateWidgetIntent);
    }

    /**
     * The argument is a diary server id: mapFromCursorToDiary passes getServerId, and
     * insertShareItem stores the diary server id in ManageShare's _diary_item_id column. True when
     * at least one share row has _norifishare 0 and is not soft-deleted.
     */
    public boolean checkDiaryIsSharing(long idDiary) {
        boolean isSharing = false;
        final String selection = "_diary_item_id=? AND _norifishare = ? AND delete_ != ?";
        final String[] selectionArgs = {String.valueOf(idDiary),
                String.valueOf(0),
                String.valueOf(-1)};
        Cursor cursor = mDb.query("ManageShare", null, selection,
                selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                // The loop visits every row, but the result is fixed by the first one; moveToFirst
                // alone would decide it.
                if (cursor.moveToFirst()) {
                    do {
                        isSharing = true;
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return isSharing;
    }

    /**
     * Returns the _id of some non-deleted diary, or -1 when there is none; without ORDER BY the
     * row chosen is whichever SQLite returns first.
     */
    public long checkExitsDiary() {
        long id = -1;
        final String selection = "_deleted != ?";
        final String[] selectionArgs = {String.valueOf(-1)};
        Cursor cursor = mDb.query("Diary",
                Tables.Diary.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return id;
    }

    /**
     * Empties seven tables one after another outside a transaction; WidgetInformation is not
     * cleared.
     */
    public void deleteAllDataLocal() {
        mDb.delete("Diary", null, null);
        mDb.delete("DiaryItem", null, null);
        mDb.delete("MediaData", null, null);
        mDb.delete("TableTag", null, null);
        mDb.delete("TagDiaryItems", null, null);
        mDb.delete("ManageShare", null, null);
        mDb.delete("AccountManage", null, null);
    }

    /**
     * Hard-deletes a diary and everything under it, matching most tables by local id and share
     * rows by the diary's server id.
     */
    public void deleteDiary(Diary diary) {
        mDb.delete("Diary", "_id = ?",
                new String[]{String.valueOf(diary.getId())});
        // The link and media deletes select item ids from DiaryItem, so they must run before the
        // DiaryItem rows are removed or they would match nothing.
        String items = "_diary_item_id IN (SELECT _id FROM DiaryItem WHERE _diary_id = ?)";
        mDb.delete("TagDiaryItems", items, new String[]{String.valueOf(diary.getId())});
        mDb.delete("MediaData", items, new String[]{String.valueOf(diary.getId())});
        mDb.delete("TableTag", "_diary_id = ?", new String[]{String.valueOf(diary.getId())});
        mDb.delete("DiaryItem", "_diary_id = ?", new String[]{String.valueOf(diary.getId())});
        // ManageShare stores the diary's server id in _diary_item_id, so a diary with no server id
        // matches share rows carrying that same value.
        mDb.delete("ManageShare", "_diary_item_id = ?", new String[]{String.valueOf(diary.getServerId())});
    }

    /**
     * The row is matched by server id, while the tag links and media rows are matched by the local
     * id of item. Share rows belong to diaries and stay.
     */
    public void deleteDiaryItemPermanen(long serverId, DiaryItem item) {
        // The row is selected by server id, so an item that has never been synced has to be
        // removed with deleteOneDiaryItem instead.
        mDb.delete("DiaryItem", "_server_id = ? ", new String[]{String.valueOf(serverId)});

        // A null tag selects the item-only branch, removing every tag link of this item.
        deleteTagItemRelationship(null, item);

        // Media rows go by local item id, then each media's cache file is deleted from storage.
        deleteMediaDataByDiaryItem(item.getId(), item.getAssetLists());
    }

    /**
     * Deletes the cached file of each media object; null or empty lists do nothing, and MediaData
     * rows are left alone.
     */
    public void deleteFileCacheMedia(ArrayList<DiaryMedia> arrayListMedias) {
        if (arrayListMedias != null && !arrayListMedias.isEmpty()) {
            for (DiaryMedia liveMedia : arrayListMedias) {
                StorageUtil.deleteFile(liveMedia.getCacheFile(mContext));
            }
        }
    }

    /**
     * Removes one media row matched by both hash and item, leaving the same hash on other items
     * untouched.
     */
    public void deleteMediaData(String hashCode, long diaryItemID) {
        mDb.delete("MediaData", "_md5 =?  AND _diary_item_id =?", new String[]{hashCode,
                String.valueOf(diaryItemID)});
    }

    /**
     * Deletes the item's media rows first, then the cache files of the media objects passed in;
     * files of rows not in the list stay on disk.
     */
    public void deleteMediaDataByDiaryItem(long diaryItemID,
                                           ArrayList<DiaryMedia> arrayListMedias) {
        mDb.delete("MediaData", "_diary_item_id =?", new String[]{String.valueOf(diaryItemID)});
        deleteFileCacheMedia(arrayListMedias);
    }

    /**
     * Hard delete by local id, followed by the item's tag links, media rows and cached files.
     */
    public void deleteOneDiaryItem(DiaryItem diaryItem) {
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{String.valueOf(diaryItem.getId())};
        mDb.delete("DiaryItem", whereClause, whereArgs);

        deleteTagItemRelationship(null, diaryItem);

        deleteMediaDataByDiaryItem(diaryItem.getId(),
                diaryItem.getAssetLists());
    }

    /**
     * Removes one share row by its local _id.
     */
    public void deleteShareItem(ShareItem shareItem) {
        mDb.delete("ManageShare", "_id = ?", new String[]{String.valueOf(shareItem.getId())});
    }

    /**
     * Removes every share row of a diary; the argument is the diary's server id, stored in
     * _diary_item_id.
     */
    public void deleteShareItemDiaryServerID(long idServerDiaryItem) {
        mDb.delete("ManageShare", "_diary_item_id = ?", new String[]{String.valueOf(idServerDiaryItem)});
    }

    /**
     * Delete tag in table tags
     */
    public void deleteTag(Tags tags) {
        // The id is a long, so concatenating it puts only digits into the where clause.
        String whereClause = "_id = " + tags.getId();
        mDb.delete("TableTag", whereClause, null);

        // Delete other relationship in tag items
        deleteTagItemRelationship(tags, null);

    }

    /**
     * Delete items in tag items table by tag or diary item or both of it
     */
    public void deleteTagItemRelationship(Tags tags, DiaryItem diaryItem) {

        String whereClause;
        String[] whereArgs;

        // Check if both diary item and tag is available
        if(diaryItem != null && tags != null) {
            // The tag column in TagDiaryItems is named _tab_id throughout this class.
            whereClause = String.format("%s = ? AND %s = ?", "_tab_id", "_diary_item_id");
            whereArgs = new String[] {
                    String.valueOf(tags.getId()),
                    String.valueOf(diaryItem.getId())
            };
        } else if (diaryItem == null){
            // Delete relationship, base tags
            whereClause = String.format("%s = ?", "_tab_id");
            whereArgs = new String[]{
                    String.valueOf(tags.getId())
            };
        } else {
            // Delete relationship, base on diary item
            whereClause = String.format("%s = ?", "_diary_item_id");
            whereArgs = new String[]{
                    String.valueOf(diaryItem.getId())
            };
        }

        mDb.delete("TagDiaryItems", whereClause, whereArgs);
    }

    /**
     * Removes the settings row of one widget instance by widget id.
     */
    public void deleteWidgetInformation(int widgetId) {
        mDb.delete("WidgetInformation", "_widget_id = ?", new String[]{String.valueOf(widgetId)});
    }

    /**
     * Matches rows by server id including soft-deleted ones; insertDiaryItem relies on this to
     * skip items it already holds. A failing query is printed and reported as false.
     */
    public boolean existsItemByServerId(long serverId) {
        Cursor cursor = mDb.query("DiaryItem", Tables.DiaryItem.COLUMNS, "_server_id = ?", new String[]{String.valueOf(serverId)}, null, null, null);
        try {
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    return true;
                } else {
                    return false;
                }

            } else {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }finally {
            tryCloseCursor(cursor);
        }

        return false;
    }

    /**
     * Same existence check keyed on uuid, again including soft-deleted rows; initData's help entry
     * uses uuid "1000", which this check then matches.
     */
    public boolean existsItemByUuid(String uuid) {
        Cursor cursor = mDb.query("DiaryItem", Tables.DiaryItem.COLUMNS, "uuid = ?", new String[]{uuid}, null, null, null);
        try {
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    return true;
                } else {
                    return false;
                }

            } else {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }finally {
            tryCloseCursor(cursor);
        }

        return false;
    }

    /**
     * Reads by position through a post-incremented counter: 0 id, 1 account id, 2 account server
     * id, 3 name, 4 image url, 5 email, so it depends on the column order of
     * Tables.AccountManager.COLUMNS.
     */
    public AccountItem getAccountItemFromCursor(Cursor cursor) {
        AccountItem liveAccountItem = new AccountItem();
        int count = 0;
        liveAccountItem.setId(cursor.getLong(count++));
        liveAccountItem.setAccount_id(cursor.getString(count++));
        liveAccountItem.setAccount_server_id(cursor.getString(count++));
        liveAccountItem.setName(cursor.getString(count++));
        liveAccountItem.setImage_url(cursor.getString(count++));
        liveAccountItem.setEmail(cursor.getString(count++));
        return liveAccountItem;
    }

    /**
     * Returns every diary row, soft-deleted ones included; needitems loads each diary's
     * non-deleted items with one more query per diary.
     */
    public ArrayList<Diary> getAllDiary(boolean needitems) {
        final ArrayList<Diary> diaries = new ArrayList<Diary>();
        Cursor cursor = mDb.query("Diary",
                Tables.Diary.COLUMNS, null, null, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Diary diary = mapFromCursorToDiary(cursor, needitems);
                        diaries.add(diary);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        return diaries;
    }

    /**
     * Selects diaries whose _server_id is -1, soft-deleted ones included, and loads their items.
     */
    public ArrayList<Diary> getAllDiaryEmpty() {
        final ArrayList<Diary> diaries = new ArrayList<Diary>();
        final String selection = "_server_id = ?";
        final String[] selectionArgs = {String.valueOf(-1)};
        Cursor cursor = mDb.query("Diary",
                Tables.Diary.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Diary diary = mapFromCursorToDiary(cursor, true);
                        diaries.add(diary);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return diaries;
    }

    /**
     * Column indexes are looked up once after moveToFirst and reused for each row; the row id
     * comes from column 0 of Tables.MediaData.COLUMNS.
     */
    public ArrayList<DiaryMedia> getAllMediaDataDiaryItem(
            long id_diary_item) {
        ArrayList<DiaryMedia> arrayListMedia = new ArrayList<DiaryMedia>();
        final String selection = "_diary_item_id = ? ";
        final String[] selectionArgs = {String.valueOf(id_diary_item)};
        Cursor cursor = mDb.query("MediaData",
                Tables.MediaData.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int noteIndex_MD5_HASH = cursor
                            .getColumnIndex("_md5");
                    int noteIndex_MINE_TYPE = cursor
                            .getColumnIndex("_minetype");
                    int noteIndex_Sync = cursor
                            .getColumnIndex("_sync");
                    do {
                        String md5_hash = cursor.getString(noteIndex_MD5_HASH);
                        String mine_type = cursor
                                .getString(noteIndex_MINE_TYPE);
                        int sync = cursor.getInt(noteIndex_Sync);
                        DiaryMedia asset = new DiaryMedia(mine_type,
                                md5_hash);
                        asset.sync = sync;
                        asset.id = cursor.getLong(0);
                        arrayListMedia.add(asset);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return arrayListMedia;
    }

    /**
     * Media rows across all items whose _sync is 0, mapped the same way as
     * getAllMediaDataDiaryItem.
     */
    public ArrayList<DiaryMedia> getAllMediaDataNeedUpload() {
        ArrayList<DiaryMedia> arrayListMedia = new ArrayList<DiaryMedia>();
        final String selection = "_sync =?";
        final String[] selectionArgs = {String.valueOf(0)};
        Cursor cursor = mDb.query("MediaData",
                Tables.MediaData.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int noteIndex_MD5_HASH = cursor
                            .getColumnIndex("_md5");
                    int noteIndex_MINE_TYPE = cursor
                            .getColumnIndex("_minetype");
                    int noteIndex_Sync = cursor
                            .getColumnIndex("_sync");
                    do {
                        String md5_hash = cursor.getString(noteIndex_MD5_HASH);
                        String mine_type = cursor
                                .getString(noteIndex_MINE_TYPE);
                        DiaryMedia asset = new DiaryMedia(mine_type,
                                md5_hash);
                        asset.sync = cursor.getInt(noteIndex_Sync);
                        asset.id = cursor.getLong(0);
                        arrayListMedia.add(asset);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return arrayListMedia;
    }

    /**
     * Media rows across all items whose _sync is 1.
     */
    public ArrayList<DiaryMedia> getAllUploadedMedias() {
        ArrayList<DiaryMedia> arrayListMedia = new ArrayList<DiaryMedia>();
        final String select = "_sync = ? ";
        final String[] args = {String.valueOf(1)};
        Cursor cursor = mDb.query("MediaData",
                Tables.MediaData.COLUMNS, select, args, null, null,
                null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int noteIndex_MD5_HASH = cursor
                            .getColumnIndex("_md5");
                    int noteIndex_MINE_TYPE = cursor
                            .getColumnIndex("_minetype");
                    int noteIndex_Sync = cursor
                            .getColumnIndex("_sync");
                    do {
                        String md5_hash = cursor.getString(noteIndex_MD5_HASH);
                        String mine_type = cursor
                                .getString(noteIndex_MINE_TYPE);
                        int sync = cursor.getInt(noteIndex_Sync);
                        DiaryMedia asset = new DiaryMedia(mine_type,
                                md5_hash);
                        asset.sync = sync;
                        asset.id = cursor.getLong(0);
                        arrayListMedia.add(asset);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return arrayListMedia;
    }

    /**
     * Counts non-deleted diaries; stays 0 when the cursor is empty, null or the query throws.
     */
    public int getCountDiary() {
        int count = 0;
        final String selection = "_deleted != ?";
        final String[] selectionArgs = {String.valueOf(-1)};
        Cursor cursor = mDb.query("Diary",
                Tables.Diary.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getCount();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return count;
    }

    /**
     * The LEFT OUTER JOIN with TagDiaryItems._diary_item_id IS NULL keeps only items with no link
     * row at all. Example: item A linked to a tag marked deleted still has a link row, so it is
     * not counted, while item B with no links is.
     */
    public int getCountListDiaryItemNoInTag(long id) {
        int count = 0;
        Cursor cursor = null;
        String sql = "SELECT * FROM DiaryItem LEFT OUTER JOIN TagDiaryItems " +
                "ON  DiaryItem._id = TagDiaryItems._diary_item_id " +
                "WHERE TagDiaryItems._diary_item_id Is NULL AND DiaryItem._diary_id =" + id + " AND  DiaryItem._deleted != -1";
        try {
            cursor = mDb.rawQuery(sql, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        return count;
    }

    /**
     * Returns new Diary(false) with no items when the id is not found; otherwise the diary without
     * its full item list, then only that day's items through getDiaryItemByDay.
     */
    public Diary getDiaryByDay(long DiaryID, Calendar cal) {
        Diary diary = new Diary(false);
        final String selection = "_id = ?";
        final String[] selectionArgs = {String.valueOf(DiaryID)};
        Cursor cursor = mDb.query("Diary",
                Tables.Diary.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        diary = mapFromCursorToDiary(cursor, false);
                        ArrayList<DiaryItem> listDiaryItem = getDiaryItemByDay(
                                diary, cal);
                        diary.setArrayListDiaryItem(listDiaryItem);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return diary;
    }

    /**
     * Looks up the local _id. If the id is not found, an empty Diary is returned rather than null.
     */
    public Diary getDiaryById(long diaryId, boolean needitems) {
        // The loop keeps the last row, but _id matches at most one.
        Diary diary = new Diary(false);
        final String selection = "_id= ?";
        final String[] selectionArgs = {String.valueOf(diaryId)};
        Cursor cursor = mDb.query("Diary",
                Tables.Diary.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        diary = mapFromCursorToDiary(cursor, needitems);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return diary;
    }

    /**
     * Unlike getDiaryById this returns null when no diary has the server id; items are loaded.
     */
    public Diary getDiaryByserverID(long diaryServerId) {
        Diary diary = null;
        final String selection = "_server_id = ?";
        final String[] selectionArgs = {String.valueOf(diaryServerId)};
        Cursor cursor = mDb.query("Diary",
                Tables.Diary.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        diary = mapFromCursorToDiary(cursor, true);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return diary;
    }

    /**
     * Maps day of month (1 to 31) to one non-deleted item of cal's month. The first item seen for
     * a day is kept unless its mood is negative and a later item that day has a mood of 0 or more.
     * Example: day 5 holds items with moods -1 then 2, so the mood-2 item is kept.
     */
    public HashMap<Integer, DiaryItem> getDiaryCountPerDay(long diaryID, Calendar cal) {
        HashMap<Integer, DiaryItem> mapDiaryPerDay = new HashMap<Integer, DiaryItem>();

        Calendar c = Calendar.getInstance();
        c.clear();
        // The range runs from the first of cal's month to the first of the next, so December rolls
        // into January of the next year.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        c.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        long time = c.getTimeInMillis();
        c.add(Calendar.MONTH, 1);
        long nextDay = c.getTimeInMillis();

        String selection = "_diary_id = ?  AND _deleted != ? AND _time_created >= ? AND _time_created < ? ";
        String[] selectionArgs = {String.valueOf(diaryID),
                String.valueOf(-1),
                String.valueOf(time), String.valueOf(nextDay)};

        Cursor cursor = mDb.query("DiaryItem",
                new String[]{"_time_created",
                        "_id"}, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long timeCreated = cursor.getLong(0);
                        long diItemId = cursor.getLong(1);
                        // Uses the default time zone, the same one that built the range, so keys
                        // match the days the query selected.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(timeCreated);
                        int key = calendar.get(Calendar.DAY_OF_MONTH);
                        DiaryItem diaryItem = mapDiaryPerDay.get(key);
                        if (diaryItem != null) {
                            if (diaryItem.getMoodId() < 0) {
                                // Fetched with needMedias false, so tags are skipped but the media
                                // and diary server id queries still run for each item examined.
                                DiaryItem item = getDiaryItemByDiaryItemId(diItemId, false);
                                if (item.getMoodId() >= 0) {
                                    mapDiaryPerDay.remove(timeCreated);
                                    mapDiaryPerDay.put(key, item);
                                }
                            }
                        } else {
                            diaryItem = getDiaryItemByDiaryItemId(diItemId, false);
                            mapDiaryPerDay.put(key, diaryItem);
                        }

                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
        } finally {
            tryCloseCursor(cursor);
        }
        return mapDiaryPerDay;
    }

    /**
     * Returns the local _id of the diary with this server id, the last matching row if several, or
     * -1 when none.
     */
    public long getDiaryIdByserverID(long diaryServerID) {
        long diaryID = -1;
        final String selection = "_server_id = ?";
        final String[] selectionArgs = {String.valueOf(diaryServerID)};
        Cursor cursor = mDb.query("Diary",
                new String[]{"_id"}, selection, selectionArgs,
                null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        diaryID = cursor.getLong(0);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return diaryID;
    }

    /**
     * Ids of the diary's non-deleted items, newest first, dropping rows whose creation time
     * repeats an earlier one, the same rule getDiaryItemByDay applies within a day.
     */
    public ArrayList<Long> getDiaryIds(long DiaryID) {
        ArrayList<Long> arrayList = new ArrayList<Long>();
        String selection = "_diary_id = ?  AND _deleted != ? ";
        String[] selectionArgs = {String.valueOf(DiaryID),
                String.valueOf(-1)};
        Cursor cursor = mDb.query("DiaryItem",
                new String[]{"_id",
                        "_time_created"}, selection,
                selectionArgs, null, null, "_time_created DESC ");
        try {
            ArrayList<Long> timeG = new ArrayList<Long>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long timeCreated = cursor.getLong(1);
                        if (!timeG.contains(timeCreated)) {
                            timeG.add(timeCreated);
                        } else {
                            continue;
                        }
                        arrayList.add(cursor.getLong(0));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return arrayList;
    }

    /**
     * Looks up by local id including soft-deleted items; null when no row matches.
     */
    public DiaryItem getDiaryItemByDiaryItemId(long diaryItemID, boolean needMedias) {
        DiaryItem item = null;
        final String selection = "_id =?";
        final String[] selectionArgs = {String.valueOf(diaryItemID)};
        Cursor cursor = mDb.query("DiaryItem",
                Tables.DiaryItem.COLUMNS, selection,
                selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        item = mapFromCursorToDiaryItem(cursor, needMedias);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return item;
    }

    /**
     * Same lookup but excludes soft-deleted items, so null also means the item is marked deleted.
     */
    public DiaryItem getDiaryItemByDiaryItemIdHasExits(long diaryItemID, boolean needMedias) {
        DiaryItem item = null;
        final String selection = "_id =?  AND _deleted !=?";
        final String[] selectionArgs = {String.valueOf(diaryItemID),
                String.valueOf(-1)};
        Cursor cursor = mDb.query("DiaryItem",
                Tables.DiaryItem.COLUMNS, selection,
                selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        item = mapFromCursorToDiaryItem(cursor, needMedias);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return item;
    }

    /**
     * Server id lookup limited to one diary; takes the first matching row, with tags loaded.
     */
    public DiaryItem getDiaryItemByServerIdAndDiaryId(long serverID, long diaryId) {
        DiaryItem item = null;
        final String selection = "_server_id =? AND _diary_id =?";
        final String[] selectionArgs = {String.valueOf(serverID), String.valueOf(diaryId)};
        Cursor cursor = mDb.query("DiaryItem",
                Tables.DiaryItem.COLUMNS, selection,
                selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    item = mapFromCursorToDiaryItem(cursor, true);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return item;
    }

    /**
     * Get all diary item address ( map)
     */
    public ArrayList<PlaceModel> getDiaryItemsAddresses() {
        ArrayList<PlaceModel> arrayList = new ArrayList<PlaceModel>();
        final String[] columns = new String[]{
                "_context"};
        // Reads every item's _context, soft-deleted items included, and keeps places with a
        // non-empty address. Duplicates are dropped with contains, so what counts as equal depends
        // on PlaceModel's equals.
        final String selection = "_context IS NOT NULL";
        Cursor cursor = mDb.query("DiaryItem", columns,
                selection, null, null, null, "_context ASC ");
        if (cursor != null) {
            // There is no catch here: a failing cursor operation propagates to the caller after
            // the finally closes the cursor.
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String context = cursor.getString(0);
                        PlaceModel model = convertLocation(context);
                        if (null != model && !TextUtils.isEmpty(model.location)) {
                            if (!arrayList.contains(model)) {
                                arrayList.add(model);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                tryCloseCursor(cursor);
            }
        }

        return arrayList;
    }

    /**
     * Get the addresses of the most recently edited diary items
     */
    public ArrayList<PlaceModel> getDiaryItemsAddressesRepick(int number) {
        ArrayList<PlaceModel> arrayList = new ArrayList<PlaceModel>();
        final String[] columns = new String[]{
                "_context"};
        final String selection = "_context IS NOT NULL ";
        // The LIMIT is appended to the order clause, so it counts rows before parsing and
        // deduplication. Example: number 5 with two rows lacking an address returns at most three
        // places.
        Cursor cursor = mDb.query("DiaryItem", columns,
                selection, null, null, null,
                "_time_edit DESC  LIMIT " + number);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String context = cursor.getString(0);
                        PlaceModel model = convertLocation(context);
                        if (null != model && !TextUtils.isEmpty(model.location)) {
                            if (!arrayList.contains(model)) {
                                arrayList.add(model);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            tryCloseCursor(cursor);
        }
        return arrayList;
    }

    /**
     * The diary's non-deleted items, newest first, mapped without tags.
     */
    public ArrayList<DiaryItem> getDiaryItemsByDiaryId(long diaryId) {
        ArrayList<DiaryItem> Diaryitems = new ArrayList<DiaryItem>();
        final String selection = "_diary_id = ?  AND _deleted != ?";
        final String[] selectionArgs = {String.valueOf(diaryId),
                String.valueOf(-1)};
        Cursor cursor = mDb.query("DiaryItem",
                Tables.DiaryItem.COLUMNS, selection, selectionArgs, null,
                null, "_time_created DESC ");
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DiaryItem diaryItem = mapFromCursorToDiaryItem(cursor, false);
                        Diaryitems.add(diaryItem);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return Diaryitems;
    }

    /**
     * Returns an open cursor that the caller must close. The keyword is wrapped in % for a
     * substring LIKE on title or content, so % or _ inside it also act as wildcards, and SQLite
     * LIKE ignores case only for ASCII letters.
     */
    public Cursor getDiaryItemsCursor(long diaryId, String keyword) {
        Cursor cursor;
        if (!TextUtils.isEmpty(keyword)) {
            final String selection = "_diary_id = ?  AND _deleted != ? AND ( _title LIKE ? OR _content LIKE ?)";
            final String[] selectionArgs = {String.valueOf(diaryId),
                    String.valueOf(-1),
                    "%" + keyword + "%", "%" + keyword + "%"};
            cursor = mDb.query("DiaryItem",
                    Tables.DiaryItem.COLUMNS, selection, selectionArgs, null,
                    null, "_time_created DESC ");
        } else {
            final String selection = "_diary_id = ?  AND _deleted != ?";
            final String[] selectionArgs = {String.valueOf(diaryId),
                    String.valueOf(-1)};
            cursor = mDb.query("DiaryItem",
                    Tables.DiaryItem.COLUMNS, selection, selectionArgs, null,
                    null, "_time_created DESC ");
        }
        return cursor;
    }

    /**
     * Every account row, mapped by position through getAccountItemFromCursor.
     */
    public ArrayList<AccountItem> getListAccountInfo() {
        ArrayList<AccountItem> arrayListInfors = new ArrayList<AccountItem>();
        Cursor cursor = mDb.query("AccountManage",
                Tables.AccountManager.COLUMNS, null, null, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AccountItem liveAccountItem = getAccountItemFromCursor(cursor);
                        arrayListInfors.add(liveAccountItem);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return arrayListInfors;
    }

    public ArrayList<AccountItem> getListAccountInfoNeedSync() {
        ArrayList<AccountItem> arrayListInfors = new ArrayList<AccountItem>();
        // Selects accounts whose _need_sync is 0; insertAccountItem and updateAccountItem fill
        // that column from getNeed_get_info.
        final String selection = "_need_sync = ?";
        final String[] selectionArgs = {String.valueOf(0)};
        Cursor cursor = mDb.query("AccountManage",
                Tables.AccountManager.COLUMNS, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AccountItem liveAccountItem = getAccountItemFromCursor(cursor);
                        arrayListInfors.add(liveAccountItem);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return arrayListInfors;
    }

    /**
     * Non-deleted diaries other than the given id, for example to list the diaries besides the
     * current one.
     */
    public ArrayList<Diary> getListDiary(long id, boolean needitems) {
        final ArrayList<Diary> diaries = new ArrayList<Diary>();
        final String selection = "_deleted != ? AND _id != ?";
        final String[] selectionArgs = {String.valueOf(-1),
                String.valueOf(id)};
        Cursor cursor = mDb.query("Diary",
                Tables.Diary.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Diary diary = mapFromCursorToDiary(cursor, needitems);
                        diaries.add(diary);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        return diaries;
    }

    /**
     * Soft-deleted diaries, mapped without their items.
     */
    public ArrayList<Diary> getListDiaryDelete() {
        final ArrayList<Diary> diaries = new ArrayList<Diary>();
        final String selection = "_deleted = ?";
        final String[] selectionArgs = {String.valueOf(-1)};
        Cursor cursor = mDb.query("Diary",
                Tables.Diary.COLUMNS, selection, selectionArgs, null,
                null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Diary diary = mapFromCursorToDiary(cursor, false);
                        diaries.add(diary);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return diaries;
    }

    /**
     * Soft-deleted items across all diaries, mapped without tags.
     */
    public ArrayList<DiaryItem> getListDiaryItemDelete() {
        ArrayList<DiaryItem> DiaryItems = new ArrayList<DiaryItem>();
        final String selection = "_deleted = ?";
        final String[] selectionArgs = {String.valueOf(-1)};
        Cursor cursor = mDb.query("DiaryItem",
                Tables.DiaryItem.COLUMNS, selection, selectionArgs, null,
                null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DiaryItem diaryItem = mapFromCursorToDiaryItem(cursor, false);
                        DiaryItems.add(diaryItem);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        return DiaryItems;
    }

    /**
     * Appends to the caller's list and returns that same list. Column 2 of
     * Tables.TagDiItems.COLUMNS is read as the item id, and items already present or soft-deleted
     * are skipped.
     */
    public ArrayList<DiaryItem> getListDiaryItemInTag(Tags tabs, final ArrayList<DiaryItem> diaryItems) {
        final String selection = "_tab_id = ?";
        final String[] selectionArgs = {String.valueOf(tabs.getId())};
        Cursor cursor = mDb.query("TagDiaryItems",
                Tables.TagDiItems.COLUMNS, selection, selectionArgs, null,
                null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long idItem = cursor.getLong(2);
                        if(!checkDiaryItemInList(idItem, diaryItems)) {
                            DiaryItem diaryItem = getDiaryItemByDiaryItemIdHasExits(idItem, false);
                            if(diaryItem != null)
                                diaryItems.add(diaryItem);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        return diaryItems;
    }

    public ArrayList<DiaryItem> getListDiaryItemNoInTag(Tags tabs, long diaryId) {
        Cursor cursor = null;
        // The explicit DiaryItem column list keeps TagDiaryItems columns out of the result, so
        // reading _id by name in mapFromCursorToDiaryItem finds the item's id rather than the link
        // row's. The diary id is a long, so the concatenation adds only digits.
        String sql = "SELECT DiaryItem._id, "
                + "DiaryItem._title, "
                + "DiaryItem._content, "
                + "DiaryItem._content_visible, "
                + "DiaryItem._time_created, "
                + "DiaryItem._time_last_sycn, "
                + "DiaryItem._time_edit, "
                + "DiaryItem._context, "
                + "DiaryItem._diary_id, "
                + "DiaryItem._server_id, "
                + "DiaryItem._deleted, "
                + "DiaryItem._poster, "
                + "DiaryItem._create_by, "
                + "DiaryItem._create_name, "
                + "DiaryItem._create_path_image, "
                + "DiaryItem.uuid "
                + "FROM DiaryItem LEFT OUTER JOIN TagDiaryItems " +
                "ON  DiaryItem._id = TagDiaryItems._diary_item_id WHERE TagDiaryItems._diary_item_id Is NULL AND DiaryItem._diary_id =" + diaryId + " AND DiaryItem._deleted != -1";
        try {
            // If the raw query throws, cursor stays null and an empty list is returned.
            cursor = mDb.rawQuery(sql, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        ArrayList<DiaryItem> diaryItems = new ArrayList<DiaryItem>();
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DiaryItem diaryItem = mapFromCursorToDiaryItem(cursor, false);
                        diaryItems.add(diaryItem);
                    } while (cursor.moveToNext());
                    // The count is set only when at least one row exists; with no untagged items
                    // the tag keeps whatever count it had.
                    tabs.setCount(cursor.getCount());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        return diaryItems;
    }

    public ArrayList<DiaryItem> getListDiaryItemPendingPost() {
        ArrayList<DiaryItem> DiaryItems = new ArrayList<DiaryItem>();
        // Items with _server_id 0 or _need_sync 1 that are not soft-deleted; after mapping with
        // tags, only those whose diary has a positive server id are kept.
        final String selection = "(_server_id =? OR _need_sync =? ) AND _deleted !=?";

        final String[] selectionArgs = {"0", "1", "-1"};
        Cursor cursor = mDb.query("DiaryItem",
                Tables.DiaryItem.COLUMNS, selection, selectionArgs, null,
                null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DiaryItem diaryItem = mapFromCursorToDiaryItem(cursor, true);
                        if (diaryItem.getIdserverDiary() > 0) {
                            DiaryItems.add(diaryItem);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return DiaryItems;
    }

    public ArrayList<Diary> getListDiaryNeedPost() {
        final ArrayList<Diary> diaries = new ArrayList<Diary>();
        // Non-deleted diaries whose _server_id is -1 or whose _NEED_SYNC is 1, loaded with their
        // items; diaries use -1 here where pending items use 0.
        final String selection = "_deleted != ? AND (_server_id = ? OR _NEED_SYNC = ?)";
        final String[] selectionArgs = {String.valueOf(-1),
                String.valueOf(-1), String.valueOf(1)};
        Cursor cursor = mDb.query("Diary",
                Tables.Diary.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Diary diary = mapFromCursorToDiary(cursor, true);
                        diaries.add(diary);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return diaries;
    }

    /**
     * Share rows with _norifishare 1, across all diaries.
     */
    public ArrayList<ShareItem> getListDiaryNotifyShare() {
        ArrayList<ShareItem> shareItems = new ArrayList<ShareItem>();

        final String selection = "_norifishare =? ";
        final String[] selectionArgs = {String.valueOf(1)};
        Cursor cursor = mDb.query("ManageShare",
                Tables.ManagerShare.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ShareItem shareItem = getShareItemFromCursor(cursor);
                        shareItems.add(shareItem);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return shareItems;
    }

    public ArrayList<ShareItem> getListFriendShare(long idServerDiaryItem, String emailMe) {
        ArrayList<ShareItem> shareItems = new ArrayList<ShareItem>();
        // One row per email through GROUP BY, excluding the caller's own email, soft-deleted rows
        // and rows with _norifishare 1. For the non-grouped columns SQLite picks the values from
        // one row of each group.
        final String selection = "_diary_item_id=? AND _norifishare = ? AND _email != ? AND delete_ != ?";
        final String[] selectionArgs = {String.valueOf(idServerDiaryItem),
                String.valueOf(0), emailMe,
                String.valueOf(-1)};
        Cursor cursor = mDb.query("ManageShare",
                Tables.ManagerShare.COLUMNS, selection, selectionArgs,
                "_email", null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ShareItem item = getShareItemFromCursor(cursor);
                        Logging.e("diaryShare %s,%s", item.getEmail(), item.getName());
                        shareItems.add(item);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return shareItems;
    }

    public ArrayList<ShareItem> getListRemoveShare(long diaryID) {
        ArrayList<ShareItem> shareItems = new ArrayList<ShareItem>();
        // Soft-deleted share rows with _norifishare 0 for one diary, the argument being the
        // diary's server id.
        final String selection = "_norifishare = ? AND delete_ = ? AND _diary_item_id = ?";
        final String[] selectionArgs = {String.valueOf(0),
                String.valueOf(-1), String.valueOf(diaryID)};
        Cursor cursor = mDb.query("ManageShare",
                Tables.ManagerShare.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ShareItem item = getShareItemFromCursor(cursor);
                        shareItems.add(item);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        return shareItems;
    }

    /**
     * Get all tags are marked to delete
     *
     * @return the list, empty if none exits
     */
    public List<Tags> getMarkedDeleteTags() {
        List<Tags> tagses = new ArrayList<>();

        // Covers tags of every diary; any exception is logged and the tags collected so far are
        // returned.
        final String selection = String.format("%s = ?", "_deleted");
        final String[] selectionArgs = {
                String.valueOf(-1)
        };

        final Cursor cursor = mDb.query(
                "TableTag",
                Tables.TableTag.COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        tagses.add(mapFromCursorToTags(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logging.e("Error get marked deleted tags");
        } finally {
            tryCloseCursor(cursor);
        }

        return tagses;
    }

    /**
     * Media rows of one item whose _sync is 0.
     */
    public ArrayList<DiaryMedia> getMediaDataNeedUpload(
            long id_diary_item) {
        ArrayList<DiaryMedia> arrayListMedia = new ArrayList<DiaryMedia>();
        final String selection = "_diary_item_id =?  AND _sync =?";
        final String[] selectionArgs = {String.valueOf(id_diary_item),
                String.valueOf(0)};
        Cursor cursor = mDb.query("MediaData",
                Tables.MediaData.COLUMNS, selection, selectionArgs, null,
                null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int noteIndex_MD5_HASH = cursor
                            .getColumnIndex("_md5");
                    int noteIndex_MINE_TYPE = cursor
                            .getColumnIndex("_minetype");
                    int noteIndex_Sync = cursor
                            .getColumnIndex("_sync");
                    do {
                        String md5_hash = cursor.getString(noteIndex_MD5_HASH);
                        String mine_type = cursor
                                .getString(noteIndex_MINE_TYPE);
                        DiaryMedia asset = new DiaryMedia(mine_type,
                                md5_hash);
                        asset.sync = cursor.getInt(noteIndex_Sync);
                        asset.id = cursor.getLong(0);
                        arrayListMedia.add(asset);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        return arrayListMedia;

    }

    /**
     * Get all tags are marked to need sync
     *
     * @return the list, empty if none exits
     */
    public List<Tags> getNeedUpdateTags(long diaryId) {
        List<Tags> tagses = new ArrayList<>();

        // Soft-deleted tags are included because only the diary and _NEED_SYNC are checked.
        final String selection = String.format("%s = ? AND %s = ?", "_diary_id", "_NEED_SYNC");
        final String[] selectionArgs = {
                String.valueOf(diaryId),
                String.valueOf(1)
        };

        final Cursor cursor = mDb.query(
                "TableTag",
                Tables.TableTag.COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        tagses.add(mapFromCursorToTags(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logging.e("error when get sync tags");
        } finally {
            tryCloseCursor(cursor);
        }

        Logging.e("Need update tags: %s", tagses.size());

        return tagses;
    }

    /**
     * Get tag which dont have server id
     *
     * @return the list, empty if none exits
     */
    public List<Tags> getNoServerIDTags(long diaryId) {
        List<Tags> tagses = new ArrayList<>();

        // A negative _server_id counts as missing; a server id of 0 does not match.
        final String selection = String.format("%1$s < ? AND %2$s = ?", "_server_id", "_diary_id");
        final String[] selectionArgs = {
                String.valueOf(0),
                String.valueOf(diaryId)
        };

        final Cursor cursor = mDb.query(
                "TableTag",
                Tables.TableTag.COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        tagses.add(mapFromCursorToTags(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logging.e("Error when get no server id tags: %s", e.getMessage());
        } finally {
            tryCloseCursor(cursor);
        }

        Logging.e("No server id tag: %s", tagses.size());

        return tagses;
    }

    /**
     * Returns -1 when the diary row is missing; mapFromCursorToDiaryItem calls this once per
     * mapped item.
     */
    public long getServerIdOfDiary(long id) {
        long diaryServerID = -1;
        final String selection = "_id = ?";
        final String[] selectionArgs = {String.valueOf(id)};
        Cursor cursor = mDb.query("Diary",
                new String[]{"_server_id"}, selection, selectionArgs,
                null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        diaryServerID = cursor.getLong(0);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return diaryServerID;
    }

    /**
     * Matches the account server id and the diary server id stored in _diary_item_id; first row or
     * null.
     */
    public ShareItem getShareItemByAccountIdAndDiaryId(long account_id, long diaryItemID) {
        ShareItem item = null;
        final String selection = "_account_id_server =?  AND _diary_item_id =?";
        final String[] selectionArgs = {String.valueOf(account_id),
                String.valueOf(diaryItemID)};
        Cursor cursor = mDb.query("ManageShare",
                Tables.ManagerShare.COLUMNS, selection,
                selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    item = getShareItemFromCursor(cursor);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return item;
    }

    /**
     * Looks up by local _id; null when none.
     */
    public ShareItem getShareItemById(long id) {
        ShareItem item = null;
        final String selection = "_id =?";
        final String[] selectionArgs = {String.valueOf(id)};
        Cursor cursor = mDb.query("ManageShare",
                Tables.ManagerShare.COLUMNS, selection,
                selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    item = getShareItemFromCursor(cursor);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return item;
    }

    /**
     * Looks up by server share id, the same key checkExitShareItem uses; null when none.
     */
    public ShareItem getShareItemByInvitationId(long shareID) {
        ShareItem item = null;
        final String selection = "_share_server_id =?";
        final String[] selectionArgs = {String.valueOf(shareID)};
        Cursor cursor = mDb.query("ManageShare",
                Tables.ManagerShare.COLUMNS, selection,
                selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    item = getShareItemFromCursor(cursor);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return item;
    }

    /**
     * Reads by position: 0 id, 1 image url, 2 permission, 3 name, 4 diary server id, 5 notify
     * flag, 6 sync, 7 account id, 8 share status, 9 server share id, 10 account server id, 11
     * email, 12 JSON context, so Tables.ManagerShare.COLUMNS must keep this order.
     */
    public ShareItem getShareItemFromCursor(Cursor cursor) {
        ShareItem item = new ShareItem();
        int count = 0;
        item.setId(cursor.getLong(count++));
        item.setImage_url(cursor.getString(count++));
        item.setPermission(cursor.getInt(count++));
        item.setName(cursor.getString(count++));
        item.setDiary_server_id(cursor.getLong(count++));
        item.setNotify_share(cursor.getInt(count++));
        item.setSync(cursor.getInt(count++));
        item.setAccount_id(cursor.getString(count++));
        item.setStatusShare(cursor.getInt(count++));
        item.setId_server_share(cursor.getLong(count++));
        item.setIdAccountServer(cursor.getString(count++));
        item.setEmail(cursor.getString(count++));
        item.conventJsonToContext(cursor.getString(count));
        return item;
    }

    /**
     * Search for tag which was insert into database, if key of tag match and in specific
     * diary, this tag will be return, otherwise return null.
     *
     * @param keyword search
     * @param diaryId of diary which this tag is own by
     * @return tag get from database or null if there is no tag match
     */
    public Tags getTagByKeyword(String keyword, long diaryId) {
        Tags tags = null;

        // Uses = on _key, which under SQLite's default collation is case-sensitive; soft-deleted
        // tags also match, and the first row wins if several share the key.
        String selection = String.format("%s = ? AND %s = ?", "_key", "_diary_id");
        String[] selectionArgs = new String[]{
                keyword,
                String.valueOf(diaryId)
        };

        Cursor cursor = mDb.query("TableTag",
                Tables.TableTag.COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    tags = mapFromCursorToTags(cursor);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        return tags;
    }

    /**
     * Search for tag which was insert into database, if serverID of tag match, this tag will be
     * return, otherwise return null.
     *
     * @param serverID server ID received from server
     * @return tag get from database or null if there is no tag match
     */
    public Tags getTagByServerID(long serverID) {
        Tags tags = null;

        // No diary filter: a server id matches a tag in any diary, and the first row wins.
        String selection = String.format("%s = ?", "_server_id");
        String[] selectionArgs = new String[]{
                String.valueOf(serverID)
        };

        Cursor cursor = mDb.query("TableTag",
                Tables.TableTag.COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    tags = mapFromCursorToTags(cursor);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        return tags;
    }

    /**
     * The argument is matched against _diary_id. Only non-deleted tags are returned, each with a
     * link count from getCountTag.
     */
    public ArrayList<Tags> getTagsByDiary(long diaryItemId, boolean needNoTag) {
        Logging.e("getTagsByDiary %s", diaryItemId);
        ArrayList<Tags> tagses = new ArrayList<>();

        final String selection = String.format("%s= ? AND %s != ?", "_diary_id", "_deleted");
        final String[] selectionArgs = new String[] {
                String.valueOf(diaryItemId),
                String.valueOf(-1)
        };

        Cursor cursor = mDb.query("TableTag", Tables.TableTag.COLUMNS, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        tagses.add(mapFromCursorToTags(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        if (needNoTag) {
            // Pseudo-tag with id -1 and a localized label, counting items that have no tag links;
            // it is added when that count is positive or when the diary has no real tags. Example:
            // a diary with no tags and no items gets one pseudo-tag with count 0.
            Tags tags = new Tags(-1, mContext.getString(R.string.item_not_tag));
            tags.setCount(getCountListDiaryItemNoInTag(diaryItemId));
            if (tags.getCount() > 0 || tagses.isEmpty()) {
                tagses.add(tags);
            }

        }
        return tagses;
    }

    /**
     * Get list of Tags is using by a diary item
     *
     * @param diaryItemId id of diary item to get tag
     * @param diaryId id of the diary the item belongs to
     * @return list of tags in use, empty if none
     */
    public ArrayList<Tags> getTagsByDiaryItemId(long diaryItemId, long diaryId) {
        ArrayList<Tags> tagses = new ArrayList<>();
        // Loads the diary's non-deleted tags once and matches link rows against them in memory, so
        // links to deleted tags or tags of other diaries are dropped; a diary without tags skips
        // the link query.
        ArrayList<Tags> tags = getTagsByDiary(diaryId, false);
        if(tags != null && !tags.isEmpty()) {
            String selection = String.format("%s = ?", "_diary_item_id");
            String[] selectionArgs = new String[]{
                    String.valueOf(diaryItemId)
            };

            // Find tabID from table tag items
            Cursor cursor = mDb.query("TagDiaryItems", Tables.TagDiItems.COLUMNS, selection, selectionArgs, null, null, null);

            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Column 1 of Tables.TagDiItems.COLUMNS is read as the tag id, while
                            // getListDiaryItemInTag reads column 2 as the item id.
                            long tagId = cursor.getLong(1);

                            // Get tag corresponding to tagID
                            Tags tmpTags = getTagInList(tagId, tags);
                            if (tmpTags != null) {
                                tagses.add(tmpTags);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                tryCloseCursor(cursor);
            }
        }


        return tagses;
    }


    /**
     * Every widget row bound to this diary, mapped by column name.
     */
    public ArrayList<Widget44Infor> getWidgetHaveDiary(long diaryId) {
        final String selection = "_diary_id= ?";
        final String[] selectionArgs = {String.valueOf(diaryId)};
        Cursor cursor = mDb.query("WidgetInformation", Tables.Widget44Information.COLUMNS, selection, selectionArgs, null, null, null);
        ArrayList<Widget44Infor> widget44Infors = new ArrayList<Widget44Infor>();
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Widget44Infor infor = mapFromCusror(cursor);
                        widget44Infors.add(infor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return widget44Infors;
    }

    public Widget44Infor getWidgetInforById(int id_widget) {
        Widget44Infor infor = null;
        final String selection = "_widget_id= ?";
        final String[] selectionArgs = {String.valueOf(id_widget)};
        Cursor cursor = mDb.query("WidgetInformation", Tables.Widget44Information.COLUMNS, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                // moveToNext on a fresh cursor positioned before the first row moves to the first
                // row, so it acts like moveToFirst.
                if (cursor.moveToNext()) {
                    infor = mapFromCusror(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return infor;
    }

    /**
     * True when at least one share row has _norifishare 1; a failing query gives false.
     */
    public boolean hasListDiaryNotifyShare() {
        final String selection = "_norifishare =? ";
        final String[] selectionArgs = {String.valueOf(1)};
        Cursor cursor = mDb.query("ManageShare",
                Tables.ManagerShare.COLUMNS, selection, selectionArgs, null,
                null, null);
        boolean result = false;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return result;
    }

    /**
     * Seeds a diary, a help entry and default tags. The lock only serializes concurrent calls; it
     * does not check needInitData, so the caller decides whether seeding is due. A repeat call
     * adds another diary and tags, but the help entry is skipped because existsItemByUuid finds
     * uuid "1000".
     */
    public void initData() {
        synchronized (lock) {
            // The flag is cleared first, so a failure later in seeding does not make needInitData
            // return true again.
            PrefUtils.setBoolean(mContext, "need_init_data", false);
            Diary diary = new Diary(true);
            diary.setTitle(mContext.getString(R.string.my_diary));
            // getInstance returns this same helper; the new row id becomes the present diary in
            // Config.
            long diaryId = getInstance(mContext).insertDiary(diary);
            Config.get(mContext).setDiaryPresent(diaryId);
            // Insert diary items
            DiaryItem diaryItem = new DiaryItem();
            diaryItem.setTitle(mContext.getString(R.string.get_started));

            // Content and visible content both hold the raw help text, which is "" if the resource
            // cannot be read.
            String content = readRawFile(R.raw.help_entry_content);

            diaryItem.setContent(content);
            diaryItem.setContent_visible(content);
            diaryItem.setIdDiary(diaryId);
            diaryItem.setMoodId(0);
            // One hour before now
            diaryItem.setTimeCreated(System.currentTimeMillis() - 3600000L);

            diaryItem.setUuid("1000");

            insertDiaryItem(diaryItem, diaryId);

            // init tag
            initDataTag(diaryId);

            // Broadcast so listeners reload diaries after seeding.
            mContext.sendBroadcast(new Intent("listerner_change_diary"));
        }
    }

    /**
     * Writes the new row id into the item and returns it; SQLiteDatabase.insert gives -1 on
     * failure.
     */
    public long insertAccountItem(AccountItem accountItem) {
        final ContentValues values = new ContentValues();
        values.put("_account_id_server",
                accountItem.getAccount_server_id());
        values.put("avatar", accountItem.getImage_url());
        values.put("_name", accountItem.getName());
        values.put("_email", accountItem.getEmail());
        values.put("_need_sync", accountItem.getNeed_get_info());
        accountItem.setId(mDb.insert("AccountManage", null,
                values));
        return accountItem.getId();
    }

    /**
     * _deleted, _NEED_SYNC and _last_pick are not written, so they take the table's defaults; the
     * new id, or -1 on failure, is stored in the diary and returned.
     */
    public long insertDiary(Diary diary) {
        final ContentValues values = new ContentValues();
        values.put("_context", diary.convertContextToJson());
        values.put("_server_id", diary.getServerId());
        values.put("_created", diary.getTimeCreate());
        values.put("_last_modified", diary.getLastModified());
        values.put("_last_sync", diary.getLastSync());
        values.put("_permission", diary.getPermisson());
        values.put("_cursor_load_data", diary.getCursor());
        values.put("_has_data", diary.getHasData());
        long id = mDb.insert("Diary", null, values);
        diary.setId(id);
        return diary.getId();
    }

    /**
     * Returns 0 when skipped as existing, otherwise the insert result. Because && binds tighter
     * than ||, an item is skipped if it has a non-zero server id already present, or if its uuid
     * is already present.
     */
    public long insertDiaryItem(DiaryItem diaryItem, long idDiary) {
        long result = 0;
        // Dereferences the tag list before any check, so the item must carry a non-null tag list.
        Logging.e("Insert item %s, tag size: %s", diaryItem.getTitle(), diaryItem.getArrayListTags().size());
        if (diaryItem.getServerId() != 0 && existsItemByServerId(diaryItem.getServerId()) || existsItemByUuid(diaryItem.getUuid())) {// row exist
            return result;
        } else {
            final ContentValues values = new ContentValues();
            values.put("_title", diaryItem.getTitle());
            values.put("_content", diaryItem.getContent());
            values.put("_content_visible",
                    diaryItem.getContent_visible());
            values.put("_time_created",
                    diaryItem.getTimeCreated());
            values.put("_time_last_sycn",
                    diaryItem.getTimeLastSync());
            values.put("_time_edit", diaryItem.getTimeEdit());
            values.put("_context",
                    diaryItem.convertContextToJson());
            values.put("_server_id", diaryItem.getServerId());
            values.put("_create_by", diaryItem.getCreateBy());
            values.put("_create_name", diaryItem.getCreateName());
            values.put("_create_path_image",
                    diaryItem.getCreateImagePath());
            values.put("_need_sync", diaryItem.getNeedSync());
            values.put("_diary_id", idDiary);
            values.put("_poster", diaryItem.getPoster());
            values.put("uuid", diaryItem.getUuid());
            result = mDb.insert("DiaryItem", null, values);
            // Id and diary id are set on the object before updateItemTags, which reads both to
            // find and write links.
            diaryItem.setId(result);
            diaryItem.setIdDiary(idDiary);

            // Update item tags
            updateItemTags(diaryItem);

            ArrayList<DiaryMedia> recordAssets = diaryItem
                    .getAssetLists();
            // Each media goes through insertMediaList, so a hash already stored for this item is
            // updated rather than inserted twice.
            for (DiaryMedia liveMedia : recordAssets) {
                insertMediaList(liveMedia, result);
            }
            updateWidget4x3ByDiaryId(mContext, idDiary, result);
        }
        return result;
    }

    /**
     * Upsert by hash and item. The update branch writes _sync to the row named by liveMedia.id, so
     * the object must carry that row's local id for the existing row to change.
     */
    public void insertMediaList(DiaryMedia liveMedia, long idDiaryItem) {
        if (!checkExitsMediaOnLocal(liveMedia.mHash, idDiaryItem)) {
            insertMediaListDiaryItem(liveMedia, idDiaryItem);
        } else {
            updateMediaData(liveMedia);
        }
    }

    /**
     * Keyed on server share id: a new one inserts, a known one copies the local id into the item
     * and overwrites that row.
     */
    public void insertOrAddUpdateShareItem(ShareItem shareItem) {
        long id = checkExitShareItem(shareItem);
        if (id == -1) {
            insertShareItem(shareItem);
        } else {
            shareItem.setId(id);
            updateShareItem(shareItem);
        }
    }

    public long insertShareItem(ShareItem shareItem) {
        final ContentValues values = new ContentValues();
        // The column named _diary_item_id holds the diary's server id, the key used by the share
        // queries above; _diary_name holds the item's JSON context.
        values.put("_diary_item_id",
                shareItem.getDiary_server_id());
        values.put("_status_pending_share",
                shareItem.getStatusShare());
        values.put("_path_image", shareItem.getImage_url());
        values.put("_permisson", shareItem.getPermission());
        values.put("_norifishare",
                shareItem.getNotifyShare());
        values.put("_sync", shareItem.getSync());
        values.put("_user_name", shareItem.getName());
        values.put("_email", shareItem.getEmail());
        values.put("_diary_name", shareItem.convertContextToJson());
        values.put("_share_server_id",
                shareItem.getId_server_share());
        values.put("_account_id", shareItem.getAccount_id());
        values.put("_account_id_server",
                shareItem.getId_server_account());
        long id = mDb.insert("ManageShare", null, values);
        shareItem.setId(id);

        return shareItem.getId();
    }

    /**
     * Writes _deleted 0 explicitly and stores the new row id in the same object it returns.
     */
    public Tags insertTag(Tags tabs, long diaryId) {
        final ContentValues values = new ContentValues();
        values.put("_uuid", tabs.getUuid());
        values.put("_diary_id", diaryId);
        values.put("_key", tabs.getKey());
        values.put("_server_id", tabs.getServerID());
        values.put("_NEED_SYNC", tabs.getNeedSync());
        values.put("_deleted", 0);
        long id = mDb.insert("TableTag", null, values);
        tabs.setId(id);

        return tabs;

    }

    /**
     * Plain insert of one link with no duplicate check.
     */
    public void insertTagTodiaryItem(long diaryItemID, long tagID) {
        final ContentValues values = new ContentValues();
        values.put("_diary_item_id", diaryItemID);
        values.put("_tab_id", tagID);
        mDb.insert("TagDiaryItems", null, values);
    }

    /**
     * Stores the diary and current item for a widget id; an existing row for the same widget is
     * not replaced here.
     */
    public void insertWidgetInformation(Widget44Infor widget44Infor) {
        final ContentValues values = new ContentValues();
        values.put("_widget_id", widget44Infor._widget_id);
        values.put("_diary_id", widget44Infor._diary_id);
        values.put("_current_diary_item", widget44Infor._current_diary_item);
        mDb.insert("WidgetInformation", null, values);
    }

    /**
     * Matches uuid, diary and key together. Returns a fresh empty Tags rather than null when
     * nothing matches, so callers have to test its fields.
     */
    public Tags isTagsExistsDiary(String uuid, String key, long diaryId) {
        Tags selectTags = new Tags();
        final String selection = "_uuid = ? AND _diary_id = ? AND _key =?";
        final String[] selectionArgs = {uuid, String.valueOf(diaryId), key};
        Cursor cursor = mDb.query("TableTag",
                Tables.TableTag.COLUMNS, selection, selectionArgs,
                null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    selectTags = mapFromCursorToTags(cursor);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return selectTags;
    }

    /**
     * Reads columns by name; any exception is printed and the diary keeps the fields set so far.
     * The sharing check runs only for a positive server id, and items are loaded only when asked.
     */
    public Diary mapFromCursorToDiary(Cursor cursor, boolean needDiaryItems) {
        Diary diary = new Diary(false);
        try {
            int Id = cursor.getColumnIndex("_id");
            final int idContext = cursor.getColumnIndex("_context");
            final int idServerId = cursor.getColumnIndex("_server_id");
            final int idLastModified = cursor
                    .getColumnIndex("_last_modified");
            final int idLastCreated = cursor.getColumnIndex("_created");
            final int idLastSync = cursor.getColumnIndex("_last_sync");
            final int idPermission = cursor.getColumnIndex("_permission");
            final int idCursor = cursor.getColumnIndex("_cursor_load_data");
            final int hasDataIndex = cursor.getColumnIndex("_has_data");
            final int deletedIndex = cursor.getColumnIndex("_deleted");
            final int lastPickIndex = cursor.getColumnIndex("_last_pick");
            diary.setId(cursor.getLong(Id));
            diary.convertJsontoContext(cursor.getString(idContext));
            diary.setServerId(cursor.getLong(idServerId));
            diary.setLastModifi(cursor.getLong(idLastModified));
            diary.setLastSync(cursor.getLong(idLastSync));
            diary.setTimeCreate(cursor.getLong(idLastCreated));
            diary.setCursor(cursor.getString(idCursor));
            diary.setPermmisson(cursor.getInt(idPermission));
            diary.setHasData(cursor.getInt(hasDataIndex));
            diary.setDelete(cursor.getInt(deletedIndex));
            // checkDiaryIsSharing takes the server id because share rows are keyed by it.
            if (diary.getServerId() > 0) {
                diary.setSharing(checkDiaryIsSharing(diary
                        .getServerId()));
            }
            if (needDiaryItems) {
                diary.setArrayListDiaryItem(getDiaryItemsByDiaryId(cursor
                        .getLong(Id)));
            }
            // _last_pick is read last, after the optional item load, so a failure in earlier
            // mapping leaves it unset.
            diary.setLastPick(cursor.getLong(lastPickIndex));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return diary;
    }

    /**
     * Reads by position from Tables.TableTag.COLUMNS: 0 id, 1 uuid, 2 key, 5 need-sync, 6 server
     * id. Each call runs getCountTag, one extra query per tag.
     */
    public Tags mapFromCursorToTags(Cursor cursor) {
        Tags mapper = new Tags();

        try {
            final long id = cursor.getLong(0);
            final String uuId = cursor.getString(1);
            final String key = cursor.getString(2);
            final int needSync = cursor.getInt(5);
            final long serverID = cursor.getLong(6);

            mapper.setId(id);
            mapper.setUuid(uuId);
            mapper.setKey(key);
            mapper.setCount(getCountTag(id));
            mapper.setNeedSync(needSync);
            mapper.setServerID(serverID);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return mapper;
    }

    /**
     * Reads the three widget columns by name, so column order does not matter here.
     */
    public Widget44Infor mapFromCusror(Cursor cursor) {
        Widget44Infor infor = new Widget44Infor();
        int indexWidgetId = cursor.getColumnIndex("_widget_id");
        int indexDiaryId = cursor.getColumnIndex("_diary_id");
        int indexCurrentItem = cursor.getColumnIndex("_current_diary_item");
        infor._widget_id = cursor.getInt(indexWidgetId);
        infor._diary_id = cursor.getInt(indexDiaryId);
        infor._current_diary_item = cursor.getInt(indexCurrentItem);
        return infor;
    }

    /**
     * Soft delete: unlike deleteTag, the tag's item links stay until the row is removed for good.
     */
    public void markTagDeleted(Tags tags) {
        final ContentValues values = new ContentValues();
        values.put("_deleted", -1);
        final String select = "_id = ?";
        final String[] selectArgs = {String.valueOf(tags.getId())};
        mDb.update("TableTag", values, select, selectArgs);

    }

    /**
     * Soft delete of the diary row only; its items, tags and media are left as they are.
     */
    public void maskdeleteDiary(Diary diary) {
        final ContentValues values = new ContentValues();
        values.put("_deleted", -1);
        final String select = "_id = ?";
        final String[] selectArgs = {String.valueOf(diary.getId())};
        mDb.update("Diary", values, select, selectArgs);
    }

    /**
     * The item row is only flagged, but its tag links are hard-deleted at once; media rows and
     * files stay.
     */
    public void maskdeleteDiaryItem(DiaryItem diaryItem) {
        final ContentValues values = new ContentValues();
        values.put("_deleted", -1);
        final String select = "_id = ?";
        final String[] selectArgs = {String.valueOf(diaryItem.getId())};
        mDb.update("DiaryItem", values, select, selectArgs);

        deleteTagItemRelationship(null, diaryItem);

    }

    /**
     * Share rows use delete_ rather than _deleted as their soft-delete column.
     */
    public void maskdeleteShareItem(ShareItem shareItem) {
        final ContentValues values = new ContentValues();
        values.put("delete_", -1);
        final String select = "_id = ?";
        final String[] selectArgs = {String.valueOf(shareItem.getId())};
        mDb.update("ManageShare", values, select, selectArgs);
    }

    /**
     * True until initData clears the preference, including on a fresh install where it was never
     * set.
     */
    public boolean needInitData() {
        return PrefUtils.getBoolean(mContext, "need_init_data", true);
    }

    /**
     * Overwrites the editable account columns of the row with this local id.
     */
    public void updateAccountItem(AccountItem accountItem) {
        final ContentValues values = new ContentValues();
        values.put("_account_id_server",
                accountItem.getAccount_server_id());
        values.put("avatar", accountItem.getImage_url());
        values.put("_name", accountItem.getName());
        values.put("_email", accountItem.getEmail());
        values.put("_need_sync", accountItem.getNeed_get_info());
        final String select = "_id = ?";
        final String[] selectArgs = {String.valueOf(accountItem.getId())};
        mDb.update("AccountManage", values, select, selectArgs);
    }

    /**
     * _created is not touched; _NEED_SYNC is filled from getNeedUpdate.
     */
    public void updateDiary(Diary diary) {
        final ContentValues values = new ContentValues();
        values.put("_context", diary.convertContextToJson());
        values.put("_server_id", diary.getServerId());
        values.put("_last_modified", diary.getLastModified());
        values.put("_last_sync", diary.getLastSync());
        values.put("_NEED_SYNC", diary.getNeedUpdate());
        values.put("_permission", diary.getPermisson());
        values.put("_cursor_load_data", diary.getCursor());
        values.put("_has_data", diary.getHasData());
        final String select = "_id = ?";
        final String[] selectArgs = {String.valueOf(diary.getId())};
        mDb.update("Diary", values, select, selectArgs);

    }

    /**
     * Overwrites the item row by local id, then resyncs tags, upserts media and refreshes widgets.
     * _time_last_sycn and _diary_id are not written.
     */
    public void updateDiaryItem(DiaryItem diaryItem) {
        Logging.e("Update item %s, tag size: %s", diaryItem.getTitle(), diaryItem.getArrayListTags().size());
        if (diaryItem != null && mDb != null) {
            final ContentValues values = new ContentValues();
            values.put("_title", diaryItem.getTitle());
            values.put("_content", diaryItem.getContent());
            values.put("_content_visible",
                    diaryItem.getContent_visible());
            values.put("_time_created",
                    diaryItem.getTimeCreated());
            values.put("_time_edit", diaryItem.getTimeEdit());
            values.put("_context",
                    diaryItem.convertContextToJson());
            values.put("_server_id", diaryItem.getServerId());
            values.put("_need_sync", diaryItem.getNeedSync());
            // Writing _deleted 0 means updating a soft-deleted item restores it.
            values.put("_deleted", 0);

            values.put("_poster", diaryItem.getPoster());
            values.put("_create_by", diaryItem.getCreateBy());
            values.put("_create_name",
                    diaryItem.getCreateName());
            values.put("uuid", diaryItem.getUuid());
            values.put("_create_path_image",
                    diaryItem.getCreateImagePath());

            final String select = "_id = ?";
            final String[] selectArgs = {String.valueOf(diaryItem.getId())};
            mDb.update("DiaryItem", values, select, selectArgs);

            updateItemTags(diaryItem);

            ArrayList<DiaryMedia> arrayListMedia = diaryItem.getAssetLists();
            if (arrayListMedia != null) {
                for (DiaryMedia liveMedia : arrayListMedia) {
                    insertMediaList(liveMedia, diaryItem.getId());
                }
            }
            // Re-reads the stored row to get its diary id for the widget broadcast instead of
            // trusting the object's diary id.
            DiaryItem diaryItemNew = getDiaryItemByDiaryItemId(diaryItem.getId(), false);
            if (diaryItemNew != null) {
                updateWidget4x3ByDiaryId(mContext, diaryItemNew.getIdDiary(), diaryItem.getId());
            }
        }

    }

    /**
     * Stamps the diary with the current time as its last pick.
     */
    public void updateDiaryRecent(long diaryId) {
        final ContentValues values = new ContentValues();
        values.put("_last_pick", System.currentTimeMillis());

        final String select = "_id = ?";
        final String[] selectArgs = {String.valueOf(diaryId)};
        mDb.update("Diary", values, select, selectArgs);
    }

    /**
     * Changes only _sync of the row with the object's local id; hash and item stay as they are.
     */
    public void updateMediaData(DiaryMedia liveMedia) {
        final ContentValues values = new ContentValues();
        values.put("_sync", liveMedia.sync);
        final String select = "_id = ?";
        final String[] selectArgs = {String.valueOf(liveMedia.id)};
        mDb.update("MediaData", values, select, selectArgs);
    }

    /**
     * Overwrites the share row by local id, with the same column mapping insertShareItem uses.
     */
    public void updateShareItem(ShareItem shareItem) {
        final ContentValues values = new ContentValues();
        values.put("_diary_item_id",
                shareItem.getDiary_server_id());
        values.put("_path_image", shareItem.getImage_url());
        values
                .put("_status_pending_share",
                        shareItem.getStatusShare());
        values.put("_permisson", shareItem.getPermission());
        values.put("_norifishare",
                shareItem.getNotifyShare());
        values.put("_share_server_id",
                shareItem.getId_server_share());
        values.put("_sync", shareItem.getSync());
        values.put("_user_name", shareItem.getName());
        values.put("_email", shareItem.getEmail());
        values.put("_diary_name", shareItem.convertContextToJson());
        values.put("_account_id_server",
                shareItem.getId_server_account());
        values.put("_account_id", shareItem.getAccount_id());
        final String select = "_id = ?";
        final String[] selectArgs = {String.valueOf(shareItem.getId())};
        mDb.update("ManageShare", values, select, selectArgs);
    }

    /**
     * Update tag
     *
     * @param tags tag to be updated
     * @param diaryId id of the diary the tag belongs to
     */
    public void updateTag(Tags tags, long diaryId) {
        final ContentValues values = new ContentValues();
        values.put("_uuid", tags.getUuid());
        values.put("_key", tags.getKey());
        values.put("_server_id", tags.getServerID());
        values.put("_NEED_SYNC", tags.getNeedSync());

        // Both ids are numeric, so the concatenated clause holds only digits; the diary condition
        // means a tag from another diary is left unchanged, and _deleted is never written here.
        String whereClause = "_id = " + tags.getId() + " AND _diary_id = " + diaryId
                ;
        mDb.update("TableTag", values, whereClause, null);

    }

    /**
     * Changes the current item shown by one widget instance.
     */
    public void updateWidgetInforCurrentItem(int id_widget, int currentItem) {
        final ContentValues values = new ContentValues();
        values.put("_current_diary_item", currentItem);
        final String select = "_widget_id= ?";
        mDb.update("WidgetInformation", values, select,
                new String[]{String.valueOf(id_widget)});

    }

    // ////////////////////////////////////////////////////////////////////////////
    // DatabaseHelper
    // ////////////////////////////////////////////////////////////////////////////

    public class DatabaseHelper extends SQLiteOpenHelper {

        private Context _context;

        public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this._context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Tables.Diary.setupTable(db);
            Tables.DiaryItem.setupTable(db);
            Tables.MediaData.setupTable(db);
            Tables.ManagerShare.setupTable(db);
            Tables.Widget44Information.setupTable(db);
            Tables.TableTag.setupTable(db);
            Tables.TagDiItems.setupTable(db);
            Tables.AccountManager.setupTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 lacked the widget table, so this step uses equality.
            if (oldVersion == 1) {
                //upgrade from v1 to v2
                Tables.Widget44Information.setupTable(db);
            }

            if (oldVersion < 3) {
                // Installs older than version 3 are flagged in Config as pre-premium.
                Config.get(mContext).setPrePremium(true);
            }

            if(oldVersion < 4) {
                Tables.DiaryItem.upgradeToV4(db);
            }

            if(oldVersion < 5) {
                // Upgrade to add support for tags
                Tables.TableTag.setupTable(db);
                Tables.TagDiItems.setupTable(db);
                final long idPresent = Config.get(mContext).getDiaryPresent();
            }

            if(oldVersion < 6) {
                Tables.Diary.upgradeToV6LastPick(db);
            }

            if(oldVersion < 7) {
                // upgrade to v7
                if(oldVersion >= 5)
                    try {
                        // Exceptions from the tag table change are swallowed so the rest of the
                        // upgrade continues.
                        Tables.TableTag.upgradeToV7(db);
                    } catch (Throwable e) {
                    }
            }

            if(oldVersion < 8) {
                // upgrade to v8: add account table
                Tables.AccountManager.setupTable(db);
            }

            if (oldVersion < 9) {
                // Stores the app's package name as the selected theme source.
                PrefUtils.setString(_context,R.string.selected_themeex,
                        _context.getApplicationContext().getPackageName());

                // Copies the existing key_theme preference into the new theme-set key, using "0"
                // when none was saved.
                PrefUtils.setString(_context,R.string.selected_theme_set, PrefUtils.getString(_context,R.string.key_theme, String.valueOf(0)));
            }
        }
    }
}
