/*
 * Stores a diary app's data in one SQLite database and converts model objects to and from rows.
 * The five tables hold diaries, diary items, tags, media records and share records. getInstance
 * builds a single helper that opens one writable connection, and every method here runs its
 * statements on that shared mDb without transactions. Removal is either soft, marking a row with
 * -1 in _deleted (delete_ for shares) so that many queries filter it out, or hard, deleting rows
 * outright. Mapping one diary with its items issues more queries for each item's tags, media and
 * parent server id.
 */
package com.mivavan.diary.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivavan.diary.model.Diary;
import com.mivavan.diary.model.DiaryItem;
import com.mivavan.diary.model.DiaryMedia;
import com.mivavan.diary.model.ShareItem;
import com.mivavan.diary.model.Tags;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DbHelper {
    // region PROPERTIES
    private Context mContext;
    /**
     * Kept for the life of the singleton. mDb below is the writable connection it opened, and
     * every query and write in this class runs on mDb.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    /**
     * volatile makes a thread that sees a non-null INSTANCE also see the fields the constructor
     * set, which the unlocked first check in getInstance depends on.
     */
    private static volatile DbHelper INSTANCE = null;

    // endregion

    // region SINGLETON
    private DbHelper(Context context) {
        mContext = context;
        try {
            // The database name is MyDiary at version 1. getWritableDatabase opens the file, and
            // on first use it creates the file and runs DatabaseHelper.onCreate to build the
            // tables.
            mDbHelper = new DatabaseHelper(mContext, "MyDiary", null, 1);
            mDb = mDbHelper.getWritableDatabase();
        } catch (Throwable e) {
            // A failure here is only printed. Construction still completes, so mDb may be left
            // null.
            e.printStackTrace();
        }
    }

    /**
     * Only the context from the first successful call is stored. Later calls get the same
     * instance, and their context argument is not used.
     */
    public static DbHelper getInstance(Context context) {
        // The null check runs outside the lock and is repeated inside it, so only one helper is
        // ever built.
        if (INSTANCE == null) {
            synchronized (DbHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DbHelper(context);
                }
            }
        }
        return INSTANCE;
    }

    // endregion

    // region PUBLIC METHODS
    /**
     * delete all data in database
     * 删除所有数据
     *
     */
    public void deleteAllDataLocal() {
        // A null where clause removes every row of each table. The tables and their schema stay,
        // so the helper can keep inserting right after this call.
        mDb.delete("Diary", null, null);
        mDb.delete("DiaryItem", null, null);
        mDb.delete("MediaData", null, null);

        mDb.delete("Tags", null, null);
        mDb.delete("ManageShare", null, null);
    }

    /**
     * Writes a new Diary row from the model's fields. _deleted and _NEED_SYNC are not put here, so
     * their values come from the table definition.
     */
    public long insertDiary(Diary diary) {
        ContentValues values = new ContentValues();
        values.put("_context", diary.convertContextToJson());
        values.put("_server_id", diary.getServerId());
        values.put("_created", diary.getTimeCreate());
        values.put("_last_modified", diary.getLastModified());
        values.put("_last_sync", diary.getLastSync());
        values.put("_permission", diary.getPermisson());
        values.put("_cursor_load_data", diary.getCursor());
        values.put("_has_data", diary.getHasData());
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails. That value is
        // written back into the diary and returned, so callers can check for -1.
        long diaryId = mDb.insert("Diary", null, values);
        diary.setId(diaryId);
        return diary.getId();
    }

    /**
     * ManageShare stores the diary's server id in its _diary_item_id column.
     */
    public boolean checkDiaryIsSharing(long diaryServerId) {
        // Matches share rows for this server id whose _norifishare is 0 and whose delete_ is not
        // -1. It returns true as soon as one such row exists, and false for no rows or on any
        // exception. getListFriendShare uses the same filter.
        Cursor cursor = mDb.query("ManageShare",
                null, "_diary_item_id=? AND _norifishare = ? AND delete_ != ?",
                new String[]{String.valueOf(diaryServerId), String.valueOf(0), String.valueOf(-1)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return false;
    }

    /**
     * @param diaryItem diaryitem
     * @param diaryId   id of diary
     * @return id of the inserted diary item
     */
    public long insertDiaryItem(DiaryItem diaryItem, long diaryId) {
        // Inserts the item under the given local diary id, then inserts one Tags row per tag and
        // one media row per asset. The children are keyed by the new item id. These are separate
        // statements, so a failure partway keeps the rows already written.
        ContentValues values = new ContentValues();
        values.put("_title", diaryItem.getTitle());
        values.put("_content", diaryItem.getContent());
        values.put("_content_visible", diaryItem.getContent_visible());
        values.put("_time_created", diaryItem.getTimeCreated());
        values.put("_time_last_sycn", diaryItem.getTimeLastSync());
        values.put("_time_edit", diaryItem.getTimeEdit());
        values.put("_context", diaryItem.convertContextToJson());
        values.put("_server_id", diaryItem.getServerId());
        values.put("_create_by", diaryItem.getCreateBy());
        values.put("_create_name", diaryItem.getCreateName());
        values.put("_create_path_image", diaryItem.getCreateImagePath());

        values.put("_need_sync", diaryItem.getNeedSync());
        values.put("_diary_id", diaryId);
        values.put("_poster", diaryItem.getPoster());
        // The returned row id (-1 if the insert failed) is the key used for the tag and media rows
        // below.
        long id = mDb.insert("DiaryItem", null, values);
        ArrayList<Tags> arrTags = diaryItem.getArrayListTags();
        for (Tags tags : arrTags) {
            insertTag(id, tags.getKey());
        }
        ArrayList<DiaryMedia> assetLists = diaryItem.getAssetLists();
        for (DiaryMedia data : assetLists) {
            insertMediaList(data, id);
        }
        return id;
    }

    /**
     * Adds one row linking a tag key to a local item id. Keys are not checked for duplicates, so
     * inserting the same key twice gives two rows.
     */
    public void insertTag(long diaryItemId, String key) {
        ContentValues values = new ContentValues();
        values.put("_diary_item_id", diaryItemId);
        values.put("_key", key);
        mDb.insert("Tags", null, values);
    }

    /**
     * Called only from insertMediaList after it finds no existing row with the same hash and item
     * id. The row's _sync is taken from the media object.
     */
    private void insertMediaListDiaryItem(DiaryMedia data, long diaryItemId) {
        ContentValues values = new ContentValues();
        values.put("_md5", data.mHash);
        values.put("_sync", data.sync);
        values.put("_minetype", data.mMimetype);
        values.put("_diary_item_id", diaryItemId);
        mDb.insert("MediaData", null, values);
    }

    // region QUERY DATA
    public int getCountDiary() {
        // Counts diary rows not soft-deleted. In SQL a row whose _deleted is NULL does not satisfy
        // != -1 either, so such a row is not counted.
        Cursor cursor = mDb.query("Diary", Tables.Diary.COLUMNS,
                "_deleted != ?", new String[]{String.valueOf(-1)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // getCount gives the size of the whole result. Five non-deleted diaries return 5,
                // and an empty result falls through to 0.
                return cursor.getCount();
            }
            return 0;
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return 0;
    }

    /**
     * A soft delete: the row stays with _deleted = -1. Count, list and need-post queries skip it,
     * and getListDiaryDelete returns it.
     */
    public void maskdeleteDiary(Diary diary) {
        ContentValues values = new ContentValues();
        values.put("_deleted", -1);
        mDb.update("Diary", values, "_id = ?",
                new String[]{String.valueOf(diary.getId())});
    }

    /**
     * Hard delete of the diary and its items. Tags are matched on the ids of the diary's items, and share
     * rows on its server id, because ManageShare keys shares by server id. MediaData rows for the
     * items are not removed here.
     */
    public void deleteDiary(Diary diary) {
        mDb.delete("Diary", "_id = ?",
                new String[]{String.valueOf(diary.getId())});
        // This must run before the DiaryItem delete below. Its subquery finds the diary's item ids
        // in DiaryItem, and once those rows are gone it would match nothing and the tags would
        // stay.
        mDb.delete("Tags", "_diary_item_id IN (SELECT _id FROM DiaryItem WHERE _diary_id = ?)",
                new String[]{String.valueOf(diary.getId())});
        mDb.delete("DiaryItem", "_diary_id = ?",
                new String[]{String.valueOf(diary.getId())});
        // Share rows are matched on the diary's server id. For a diary whose server id is -1, this
        // deletes share rows whose _diary_item_id is -1.
        mDb.delete("ManageShare", "_diary_item_id = ?",
                new String[]{String.valueOf(diary.getServerId())});

    }

    /**
     * Soft-deletes one item. updateDiaryItem later writes _deleted back to 0, which brings the
     * item back.
     */
    public void maskdeleteDiaryItem(DiaryItem diaryItem) {
        ContentValues values = new ContentValues();
        values.put("_deleted", -1);
        mDb.update("DiaryItem", values, "_id = ?",
                new String[]{String.valueOf(diaryItem.getId())});
    }

    /**
     * Overwrites the sync and metadata columns of the row with the diary's local id. _created and
     * _deleted are left as stored.
     */
    public void updateDiary(Diary diary) {
        ContentValues values = new ContentValues();
        values.put("_context", diary.convertContextToJson());
        values.put("_server_id", diary.getServerId());
        values.put("_last_modified", diary.getLastModified());
        values.put("_last_sync", diary.getLastSync());

        // getListDiaryNeedPost selects rows whose _NEED_SYNC is 1, so this value decides whether
        // the diary is picked up for posting.
        values.put("_NEED_SYNC", diary.getNeedUpdate());
        values.put("_permission", diary.getPermisson());
        values.put("_cursor_load_data", diary.getCursor());
        values.put("_has_data", diary.getHasData());

        mDb.update("Diary", values, "_id = ?",
                new String[]{String.valueOf(diary.getId())});
    }

    /**
     * Deletes every item row with this server id in any diary, then the media rows of the given
     * local item id. The two ids are independent arguments, so the caller must pass matching ones.
     */
    public void deleteDiaryItemPermanen(long idItemServer, long diaryItemID) {
        mDb.delete("DiaryItem", "_server_id = ? ",
                new String[]{String.valueOf(idItemServer)});
        deleteMediaDataByDiaryItem(diaryItemID);
    }

    /**
     * Deletes one item by local id and its media rows. The item's Tags rows are not removed here.
     */
    public void deleteOneDiaryItem(long diaryItemID) {
        mDb.delete("DiaryItem", "_id = ?",
                new String[]{String.valueOf(diaryItemID)});
        deleteMediaDataByDiaryItem(diaryItemID);
    }

    /**
     * Rewrites the item's columns and clears its soft-delete flag. It then replaces its tags and
     * upserts its media. _diary_id and _time_last_sycn keep their stored values.
     */
    public void updateDiaryItem(DiaryItem diaryItem) {
        ContentValues values = new ContentValues();
        values.put("_title", diaryItem.getTitle());
        values.put("_content", diaryItem.getContent());
        values.put("_content_visible", diaryItem.getContent_visible());
        values.put("_time_created", diaryItem.getTimeCreated());
        values.put("_time_edit", diaryItem.getTimeEdit());
        values.put("_context", diaryItem.convertContextToJson());
        values.put("_server_id", diaryItem.getServerId());
        values.put("_need_sync", diaryItem.getNeedSync());
        // Writing 0 undoes any earlier maskdeleteDiaryItem, so updating an item always makes it
        // visible again to the _deleted != -1 queries.
        values.put("_deleted", 0);
        values.put("_poster", diaryItem.getPoster());
        values.put("_create_by", diaryItem.getCreateBy());
        values.put("_create_name", diaryItem.getCreateName());
        values.put("_create_path_image", diaryItem.getCreateImagePath());

        mDb.update("DiaryItem", values, "_id = ?",
                new String[]{String.valueOf(diaryItem.getId())});
        // Tags are replaced, not merged. All old rows for this item go first, then the current
        // list is inserted, so a tag dropped from the model disappears from the table.
        mDb.delete("Tags", "_diary_item_id = ?",
                new String[]{String.valueOf(diaryItem.getId())});

        ArrayList<Tags> listTag = diaryItem.getArrayListTags();
        for (Tags tag : listTag) {
            insertTag(diaryItem.getId(), tag.getKey());
        }

        // Media rows are only added or updated. A row whose hash is no longer in the asset list is
        // not deleted here.
        ArrayList<DiaryMedia> assetLists = diaryItem.getAssetLists();
        for (DiaryMedia data : assetLists) {
            insertMediaList(data, diaryItem.getId());
        }
    }

    /**
     * Upserts one media record. Existence is tested on the pair (hash, item id). If a row exists,
     * only its _sync value is refreshed through updateMediaData.
     */
    public void insertMediaList(DiaryMedia data, long diaryItemID) {
        boolean checkExits = checkExitsMediaOnLocal(data.mHash, diaryItemID);
        if (!checkExits) {
            insertMediaListDiaryItem(data, diaryItemID);
        } else {
            // updateMediaData targets the row whose _id equals data.id, not the row found by hash.
            // The object's id has to be filled in, as the media loaders below do, for the right
            // row to change.
            updateMediaData(data);
        }
    }

    /**
     * Removes only the row matching both hash and item, so the same hash attached to another item
     * is kept.
     */
    public void deleteMediaData(String hash, long diaryItemId) {
        mDb.delete("MediaData", "_md5 =?  AND _diary_item_id =?",
                new String[]{hash, String.valueOf(diaryItemId)});
    }

    /**
     * Only the _sync column changes. Hash, mime type and item id stay as inserted.
     */
    public void updateMediaData(DiaryMedia data) {
        ContentValues values = new ContentValues();
        values.put("_sync", data.sync);
        mDb.update("MediaData", values, "_id = ?",
                new String[]{String.valueOf(data.id)});
    }

    /**
     * Removes all media rows of one local item. Both item delete methods call this after deleting
     * the item row.
     */
    public void deleteMediaDataByDiaryItem(long diaryItemID) {
        mDb.delete("MediaData", "_diary_item_id =?"
                , new String[]{String.valueOf(diaryItemID)});
    }

    /**
     * Returns true if at least one row has this hash for this item, and false on no match or any
     * exception. String.valueOf turns a null hash into the text "null" in the bound argument.
     */
    private boolean checkExitsMediaOnLocal(String hash, long diaryItemID) {
        boolean isExits = false;
        Cursor cursor = mDb.query("MediaData", Tables.MediaData.COLUMNS,
                "_md5 = ?  AND _diary_item_id = ?",
                new String[]{String.valueOf(hash), String.valueOf(diaryItemID)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                isExits = true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return isExits;
    }

    /**
     * Builds a Diary from the current cursor row without moving the cursor. If alltem is true it
     * also loads the diary's non-deleted items. On any exception the partly filled diary is still
     * returned.
     */
    public Diary mapFromCursorToDiary(Cursor cursor, boolean alltem) {
        Diary diary = new Diary(false);
        try {
            // getColumnIndex returns -1 for a column missing from the projection. Reading index -1
            // throws, which the catch below absorbs, leaving the later fields unset.
            int columnIdIndex = cursor.getColumnIndex("_id");
            int columnContextIndex = cursor.getColumnIndex("_context");
            int columnDiaryServerIDIndex = cursor.getColumnIndex("_server_id");
            int columnLastModifiIndex = cursor.getColumnIndex("_last_modified");
            int columnTimeCreatedIndex = cursor.getColumnIndex("_created");
            int columnLastSyncIndex = cursor.getColumnIndex("_last_sync");
            int columnPermissionIndex = cursor.getColumnIndex("_permission");
            int columnCursorIndex = cursor.getColumnIndex("_cursor_load_data");
            int columnHasDataIndex = cursor.getColumnIndex("_has_data");
            int columnDeletedIndex = cursor.getColumnIndex("_deleted");

            diary.setId(cursor.getLong(columnIdIndex));
            diary.convertJsontoContext(cursor.getString(columnContextIndex));
            diary.setServerId(cursor.getLong(columnDiaryServerIDIndex));
            diary.setLastModifi(cursor.getLong(columnLastModifiIndex));
            diary.setLastSync(cursor.getLong(columnLastSyncIndex));
            diary.setTimeCreate(cursor.getLong(columnTimeCreatedIndex));
            diary.setCursor(cursor.getString(columnCursorIndex));
            diary.setPermmisson(cursor.getInt(columnPermissionIndex));
            diary.setHasData(cursor.getInt(columnHasDataIndex));
            diary.setDelete(cursor.getInt(columnDeletedIndex));
            // The sharing flag is looked up only for diaries with a positive server id. A diary
            // with server id -1 or 0 keeps the flag the Diary constructor gave it.
            if (diary.getServerId() > 0) {
                diary.setSharing(checkDiaryIsSharing(diary.getServerId()));
            }
            if (alltem) {
                // This nested query runs while the caller's cursor is still open. Each item in
                // turn runs its own tag, media and parent-diary queries.
                diary.setArrayListDiaryItem(getDiaryItemsByDiaryId(cursor.getInt(columnIdIndex)));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return diary;
    }

    /**
     * Maps the current row to a DiaryItem and fills in related data with three more queries: its
     * tags, its parent diary's server id and its media list. Exceptions are printed and the partly
     * filled item is returned.
     */
    private DiaryItem mapFromCursorToDiaryItem(Cursor cursor) {
        DiaryItem item = new DiaryItem();
        try {
            int columnDiaryItemIdIndex = cursor.getColumnIndex("_id");
            int columnTitleIndex = cursor.getColumnIndex("_title");
            int columnContentIndex = cursor.getColumnIndex("_content");
            int columnContentVisibleIndex = cursor
                    .getColumnIndex("_content_visible");
            int columnTimeCreatedIndex = cursor.getColumnIndex("_time_created");
            int columnTimeLastSyncIndex = cursor.getColumnIndex("_time_last_sycn");
            int columnTimeEditIndex = cursor.getColumnIndex("_time_edit");
            int columnContextIndex = cursor.getColumnIndex("_context");
            int columnDiaryIdIndex = cursor.getColumnIndex("_diary_id");
            int columnDiaryItemIdServerIndex = cursor.getColumnIndex("_server_id");
            int columnDiaryPosterIndex = cursor.getColumnIndex("_poster");
            int columnDiaryCreateByIndex = cursor
                    .getColumnIndex("_create_by");
            int columnDiaryCreateNameIndex = cursor
                    .getColumnIndex("_create_name");
            int columnDiaryCreatedIndex = cursor
                    .getColumnIndex("_create_path_image");
            item.setId(cursor.getInt(columnDiaryItemIdIndex));
            item.setTitle(cursor.getString(columnTitleIndex));
            item.setContent(cursor.getString(columnContentIndex));
            item.setContent_visible(cursor.getString(columnContentVisibleIndex));
            item.setTimeCreated(cursor.getLong(columnTimeCreatedIndex));
            item.setTimeEdit(cursor.getLong(columnTimeEditIndex));
            item.convertJsontoContext(cursor.getString(columnContextIndex));
            item.setTimeLastSync(cursor.getLong(columnTimeLastSyncIndex));
            // The row id is read again with getInt for the tag lookup, which takes an int.
            item.setArrayListTags(getTagsByDiaryItemId(cursor.getInt(columnDiaryItemIdIndex)));
            item.setIdDiary(cursor.getInt(columnDiaryIdIndex));
            item.setServerId(cursor.getLong(columnDiaryItemIdServerIndex));
            // The parent's server id is fetched by local diary id. It is -1 if that diary row does
            // not exist, which getListDiaryItemPendingPost treats as not postable.
            item.setIdserverDiary(getServerIdOfDiary(item.getIdDiary()));
            item.setPoster(cursor.getString(columnDiaryPosterIndex));
            item.setCreateBy(cursor.getString(columnDiaryCreateByIndex));
            item.setCreateName(cursor.getString(columnDiaryCreateNameIndex));
            // item.getId() is already set above, so media are loaded for this same row.
            item.setAssetLists(getAllMediaDataDiaryItem(item.getId()));
            item.setCreateImagePath(cursor.getString(columnDiaryCreatedIndex));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Sets only the tag's id and key. The item id the tag belongs to is not copied onto the Tags
     * object.
     */
    public Tags mapFromCursorToTags(Cursor cursor) {
        Tags tag = new Tags();
        try {
            int columnIdIndex = cursor.getColumnIndex("_id");
            int columnKeyIndex = cursor.getColumnIndex("_key");

            tag.setId(cursor.getInt(columnIdIndex));
            tag.setKey(cursor.getString(columnKeyIndex));
        } catch (Throwable e) {
            e.printStackTrace();

        }

        return tag;
    }

    /**
     * Returns an empty list when the item has no tags or the query fails, never null.
     */
    public ArrayList<Tags> getTagsByDiaryItemId(int diaryItemId) {
        ArrayList<Tags> listTag = new ArrayList<Tags>();
        Cursor cursor = mDb.query("Tags", Tables.Tags.COLUMNS,
                "_diary_item_id = ?", new String[]{String.valueOf(diaryItemId)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    listTag.add(mapFromCursorToTags(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return listTag;
    }

    /**
     * Selects diaries whose server id is -1, including soft-deleted ones since _deleted is not
     * filtered. Each result carries its items.
     */
    public ArrayList<Diary> getAllDiaryEmpty() {
        ArrayList<Diary> listDiary = new ArrayList<Diary>();
        Cursor cursor = mDb.query("Diary", Tables.Diary.COLUMNS,
                "_server_id = ?", new String[]{String.valueOf(-1)}, null, null,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    listDiary.add(mapFromCursorToDiary(cursor, true));
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return listDiary;
    }

    /**
     * If several rows share the server id, the loop keeps the last row read. It returns null when
     * none match, unlike getDiaryById, which returns an empty Diary.
     */
    public Diary getDiaryByserverID(long idserver) {
        Diary diary = null;
        Cursor cursor = mDb.query("Diary", Tables.Diary.COLUMNS,
                "_server_id = ?", new String[]{String.valueOf(idserver)}, null,
                null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    diary = mapFromCursorToDiary(cursor, true);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return diary;
    }

    /**
     * Returns the local _id for a server id, or -1 when no row matches. With duplicates the last
     * row read wins.
     */
    public long getDiaryIdByserverID(long idserver) {
        long diaryId = -1;
        Cursor cursor = mDb.query("Diary", new String[]{"_id"},
                "_server_id = ?", new String[]{String.valueOf(idserver)}, null,
                null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    diaryId = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return diaryId;
    }

    /**
     * @param diaryId   id of local table
     * @param calendar0 calendar
     * @return diary
     */
    public Diary getDiaryByDay(long diaryId, Calendar calendar0) {
        // A fresh empty Diary is returned when the id is not found, so callers get a non-null
        // object either way.
        Diary diary = new Diary(false);
        Cursor cursor = mDb.query("Diary", Tables.Diary.COLUMNS,
                "_id = ?", new String[]{String.valueOf(diaryId)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    diary = mapFromCursorToDiary(cursor, false);
                    // The diary is mapped without its items, then only items created on the
                    // calendar's local day are attached in place of a full item list.
                    ArrayList<DiaryItem> arrDiaryItems = getDiaryItemByDay(diary, calendar0);
                    diary.setArrayListDiaryItem(arrDiaryItems);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return diary;
    }

    /**
     * Loads a diary by its local id.
     *
     * @param id      id of local table
     * @param allItem whether the diary items are loaded too
     * @return diary
     */
    public Diary getDiaryById(long id, boolean allItem) {
        // Missing ids give an empty Diary rather than null, and soft-deleted diaries are still
        // returned.
        Diary diary = new Diary(false);
        Cursor cursor = mDb.query("Diary", Tables.Diary.COLUMNS,
                "_id= ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    diary = mapFromCursorToDiary(cursor, allItem);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return diary;
    }

    /**
     * Loads the diary's non-deleted items, newest _time_created first. Each row goes through
     * mapFromCursorToDiaryItem and its extra queries.
     */
    private ArrayList<DiaryItem> getDiaryItemsByDiaryId(int diaryId) {
        ArrayList<DiaryItem> arrItems = new ArrayList<DiaryItem>();
        Cursor cursor = mDb.query("DiaryItem", Tables.DiaryItem.COLUMNS,
                "_diary_id = ?  AND _deleted != ?",
                new String[]{String.valueOf(diaryId), String.valueOf(-1)}, null, null,
                "_time_created DESC ");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DiaryItem diaryItem = mapFromCursorToDiaryItem(cursor);
                    arrItems.add(diaryItem);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        return arrItems;
    }

    /**
     * Returns day-of-month to item count for the calendar's month, counting non-deleted items.
     * Days with no items have no key. Only the calendar's year and month are used.
     */
    public HashMap<Integer, Integer> getDiaryCountPerDay(long diaryId, Calendar calendar) {
        HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
        // Month bounds come from the device's default time zone, and the day key and grouping
        // below use local time as well.
        Calendar calendar0 = Calendar.getInstance();
        // clear() zeroes every field, including hour and minute, so the bound built below is local
        // midnight of day 1 of the month.
        calendar0.clear();
        calendar0.set(Calendar.DAY_OF_MONTH, 1);
        calendar0.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        calendar0.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        long startTime = calendar0.getTimeInMillis(); // in miliseconds
        // Adding one month gives an exclusive upper bound at midnight of day 1 of the next month.
        // Month 12 rolls over into month 1 of the next year.
        calendar0.add(Calendar.MONTH, 1);
        long endTime = calendar0.getTimeInMillis(); // in miliseconds
        // _time_created is stored in milliseconds, so it is divided by 1000 before 'unixepoch'.
        // Rows are grouped by local calendar date, and each group's key column is its two-digit
        // day, such as "05".
        Cursor cursor = mDb.query("DiaryItem",
                new String[]{"strftime('%d', _time_created/1000, 'unixepoch', 'localtime' )", " count(_id)"},
                "_diary_id = ?  AND _deleted != ? AND _time_created >= ? AND _time_created < ? ",
                new String[]{String.valueOf(diaryId), String.valueOf(-1), String.valueOf(startTime),
                        String.valueOf(endTime)},
                " date(_time_created/1000, 'unixepoch', 'localtime' )", null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // getInt turns the day text "05" into 5. With three items on day 5 and one on
                    // day 12, the map is {5=3, 12=1}.
                    result.put(cursor.getInt(0), cursor.getInt(1));
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            // the counts read so far are returned
        } finally {
            tryCloseCursor(cursor);
        }
        return result;
    }

    /**
     * Returns the local ids of the diary's non-deleted items, newest first, without mapping whole
     * rows.
     */
    public ArrayList<Long> getDiaryIds(long diaryId) {
        ArrayList<Long> diaryItemIds = new ArrayList<Long>();
        Cursor cursor = mDb.query("DiaryItem", new String[]{"_id"},
                "_diary_id = ?  AND _deleted != ? ",
                new String[]{String.valueOf(diaryId), String.valueOf(-1)}, null, null,
                "_time_created DESC ");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    diaryItemIds.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        return diaryItemIds;
    }

    /**
     * @param diary    diary whose items are loaded
     * @param calendar day to query
     * @return arraylist<DiaryItem>
     */
    private ArrayList<DiaryItem> getDiaryItemByDay(Diary diary, Calendar calendar) {
        // Selects items whose _time_created falls in the local day of the calendar argument, from
        // midnight up to the next midnight, newest first.
        ArrayList<DiaryItem> items = new ArrayList<DiaryItem>();
        Calendar calendar0 = Calendar.getInstance();
        calendar0.clear();
        calendar0.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        calendar0.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        calendar0.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        long startTime = calendar0.getTimeInMillis(); // in miliseconds
        // Adding a DATE handles month and year ends. Day 31 of a 31-day month gives an end bound
        // at midnight of day 1 of the next month.
        calendar0.add(Calendar.DATE, 1);
        long endTime = calendar0.getTimeInMillis(); // in miliseconds
        Cursor cursor = mDb.query("DiaryItem", Tables.DiaryItem.COLUMNS,
                "_diary_id = ?  AND _deleted != ? AND _time_created >= ? AND _time_created < ? ",
                new String[]{String.valueOf(diary.getId()), String.valueOf(-1), String.valueOf(startTime),
                        String.valueOf(endTime)}, null, null,
                "_time_created DESC ");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DiaryItem diaryItem = mapFromCursorToDiaryItem(cursor);
                    items.add(diaryItem);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return items;
    }

    /**
     * Returns null when no row has this id. Soft-deleted items are still returned, since _deleted
     * is not filtered.
     */
    public DiaryItem getDiaryItemByDiaryItemId(long diaryItemId) {
        DiaryItem item = null;
        Cursor cursor = mDb.query("DiaryItem", Tables.DiaryItem.COLUMNS,
                "_id =?", new String[]{String.valueOf(diaryItemId)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    item = mapFromCursorToDiaryItem(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return item;
    }

    /**
     * With several matches only the first row is mapped. null means no item of this diary has that
     * server id.
     */
    public DiaryItem getDiaryItemByServerIdAndDiaryId(long idServer, long idDiary) {
        DiaryItem item = null;
        Cursor cursor = mDb.query("DiaryItem", Tables.DiaryItem.COLUMNS,
                "_server_id =? AND _diary_id =?",
                new String[]{String.valueOf(idServer), String.valueOf(idDiary)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                item = mapFromCursorToDiaryItem(cursor);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return item;
    }

    /**
     * Lists non-deleted diaries except the one with local id exceptId, each with its items.
     * Passing an id no row has lists them all.
     */
    public ArrayList<Diary> getListDiary(long exceptId) {
        ArrayList<Diary> list = new ArrayList<Diary>();
        Cursor cursor = mDb.query("Diary", Tables.Diary.COLUMNS,
                "_deleted != ? AND _id != ?", new String[]{String.valueOf(-1), String.valueOf(exceptId)},
                null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(mapFromCursorToDiary(cursor, true));
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return list;
    }

    /**
     * Returns soft-deleted diaries without their items.
     */
    public ArrayList<Diary> getListDiaryDelete() {
        ArrayList<Diary> list = new ArrayList<Diary>();
        Cursor cursor = mDb.query("Diary", Tables.Diary.COLUMNS,
                "_deleted = ?", new String[]{String.valueOf(-1)}, null, null,
                null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Diary diary = mapFromCursorToDiary(cursor, false);
                    list.add(diary);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return list;
    }

    /**
     * Returns soft-deleted items of every diary, each fully mapped with tags and media.
     */
    public ArrayList<DiaryItem> getListDiaryItemDelete() {
        ArrayList<DiaryItem> listItem = new ArrayList<DiaryItem>();
        Cursor cursor = mDb.query("DiaryItem", Tables.DiaryItem.COLUMNS,
                "_deleted = ?", new String[]{String.valueOf(-1)}, null, null,
                null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    listItem.add(mapFromCursorToDiaryItem(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return listItem;
    }

    /**
     * Picks non-deleted diaries that either have no server id yet (-1) or have _NEED_SYNC set to 1
     * by updateDiary. Each carries its items.
     */
    public ArrayList<Diary> getListDiaryNeedPost() {
        ArrayList<Diary> list = new ArrayList<Diary>();
        Cursor cursor = mDb.query("Diary", Tables.Diary.COLUMNS,
                "_deleted != ? AND (_server_id = ? OR _NEED_SYNC = ?)",
                new String[]{String.valueOf(-1), String.valueOf(-1), String.valueOf(1)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Diary diary = mapFromCursorToDiary(cursor, true);
                    list.add(diary);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return list;
    }

    /**
     * Items match when their server id is 0 or _need_sync is 1 and they are not soft-deleted.
     * getListDiaryNeedPost, by contrast, matches diaries on _server_id -1.
     */
    public ArrayList<DiaryItem> getListDiaryItemPendingPost() {
        ArrayList<DiaryItem> listItem = new ArrayList<DiaryItem>();
        Cursor cursor = mDb.query("DiaryItem", Tables.DiaryItem.COLUMNS,
                "(_server_id =? OR _need_sync =? ) AND _deleted !=?",
                new String[]{String.valueOf(0), String.valueOf(1), String.valueOf(-1)},
                null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DiaryItem item = mapFromCursorToDiaryItem(cursor);
                    // An item is kept only if its parent diary already has a positive server id.
                    // Items of a diary still at -1, or whose diary row is missing, are left out.
                    if (item.getIdserverDiary() > 0)
                        listItem.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return listItem;
    }

    /**
     * Returns one item's media rows whose _sync is 0.
     */
    public ArrayList<DiaryMedia> getMediaDataNeedUpload(long dirayItemId) {
        ArrayList<DiaryMedia> list = new ArrayList<DiaryMedia>();
        Cursor cursor = mDb.query("MediaData", Tables.MediaData.COLUMNS,
                "_diary_item_id =?  AND _sync =?",
                new String[]{String.valueOf(dirayItemId), String.valueOf(0)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int hashIdx = cursor.getColumnIndex("_md5");
                int typeIdx = cursor.getColumnIndex("_minetype");
                int syncIdx = cursor.getColumnIndex("_sync");
                do {
                    String hash = cursor.getString(hashIdx);
                    String mineType = cursor.getString(typeIdx);
                    DiaryMedia data = new DiaryMedia(mineType, hash);
                    data.sync = cursor.getInt(syncIdx);
                    // The row id is read from column 0, so the first entry of
                    // Tables.MediaData.COLUMNS must be _id for updateMediaData to hit this row
                    // later.
                    data.id = cursor.getLong(0);
                    list.add(data);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return list;
    }

    /**
     * Same mapping as getMediaDataNeedUpload but over all items. The returned objects do not
     * record which item each row belongs to.
     */
    public ArrayList<DiaryMedia> getAllMediaDataNeedUpload() {
        ArrayList<DiaryMedia> list = new ArrayList<DiaryMedia>();
        Cursor cursor = mDb.query("MediaData", Tables.MediaData.COLUMNS,
                "_sync =?",
                new String[]{String.valueOf(0)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int hashIdx = cursor.getColumnIndex("_md5");
                int typeIdx = cursor.getColumnIndex("_minetype");
                int syncIdx = cursor.getColumnIndex("_sync");
                do {
                    String hash = cursor.getString(hashIdx);
                    String mineType = cursor.getString(typeIdx);
                    DiaryMedia data = new DiaryMedia(mineType, hash);
                    data.sync = cursor.getInt(syncIdx);
                    data.id = cursor.getLong(0);
                    list.add(data);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return list;
    }

    /**
     * Returns every media row of the item whatever its _sync value. mapFromCursorToDiaryItem uses
     * it to fill asset lists.
     */
    public ArrayList<DiaryMedia> getAllMediaDataDiaryItem(long diaryItemId) {
        ArrayList<DiaryMedia> list = new ArrayList<DiaryMedia>();
        Cursor cursor = mDb.query("MediaData", Tables.MediaData.COLUMNS,
                "_diary_item_id = ? ",
                new String[]{String.valueOf(diaryItemId)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int hashIdx = cursor.getColumnIndex("_md5");
                int typeIdx = cursor.getColumnIndex("_minetype");
                int syncIdx = cursor.getColumnIndex("_sync");
                do {
                    String hash = cursor.getString(hashIdx);
                    String minetype = cursor.getString(typeIdx);
                    int sync = cursor.getInt(syncIdx);
                    DiaryMedia data = new DiaryMedia(minetype, hash);
                    data.sync = sync;
                    data.id = cursor.getLong(0);
                    list.add(data);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return list;
    }

    // endregion

    // region SHARING
    public long insertShareItem(ShareItem shareItem) {
        // Inserts a share row. The new row id (-1 on failure) is written back into the item.
        // delete_ is not put, so it starts at the table's default.
        ContentValues values = new ContentValues();

        // This column holds the diary's server id, not an item id. Every share lookup by diary
        // passes a server id here.
        values.put("_diary_item_id", shareItem.getDiary_server_id());
        values.put("_status_pending_share", shareItem.getStatusShare());

        values.put("_path_image", shareItem.getImage_url());
        values.put("_permisson", shareItem.getPermission());
        values.put("_norifishare", shareItem.getNotifyShare());
        values.put("_sync",
                shareItem.getSync());
        values.put("_user_name", shareItem.getName());
        values.put("_email", shareItem.getEmail());
        values.put("_diary_name", shareItem.convertContextToJson());
        values.put("_share_server_id", shareItem.getId_server_share());
        values.put("_account_id", shareItem.getAccount_id());
        values.put("_account_id_server", shareItem.getId_server_account());

        long shareId = mDb.insert("ManageShare", null, values);
        shareItem.setId(shareId);
        return shareItem.getId();
    }

    /**
     * Hard delete by local id. maskdeleteShareItem is the soft variant.
     */
    public void deleteShareItem(ShareItem shareItem) {
        mDb.delete("ManageShare", "_id = ?",
                new String[]{String.valueOf(shareItem.getId())});
    }

    /**
     * Marks the share with delete_ = -1. getListRemoveShare then returns it, while
     * checkDiaryIsSharing and getListFriendShare skip it.
     */
    public void maskdeleteShareItem(ShareItem shareItem) {
        ContentValues values = new ContentValues();
        values.put("delete_", -1);
        mDb.update("ManageShare", values, "_id = ?",
                new String[]{String.valueOf(shareItem.getId())});
    }

    /**
     * Upserts keyed on the server's share id. An existing row is updated in place, and otherwise a
     * new row is inserted.
     */
    public void insertOrAddUpdateShareItem(ShareItem item) {
        long shareId = checkExitShareItem(item);
        if (shareId == -1) {
            insertShareItem(item);
        } else {
            // The existing row's local id is copied in first, because updateShareItem matches rows
            // by _id.
            item.setId(shareId);
            updateShareItem(item);
        }
    }

    /**
     * Overwrites every share column except delete_, so updating a soft-deleted share keeps it
     * marked deleted.
     */
    public void updateShareItem(ShareItem shareItem) {
        ContentValues values = new ContentValues();

        values.put("_diary_item_id", shareItem.getDiary_server_id());
        values.put("_path_image", shareItem.getImage_url());
        values.put("_status_pending_share", shareItem.getStatusShare());

        values.put("_permisson", shareItem.getPermission());
        values.put("_norifishare", shareItem.getNotifyShare());

        values.put("_share_server_id", shareItem.getId_server_share());
        values.put("_sync",
                shareItem.getSync());
        values.put("_user_name", shareItem.getName());
        values.put("_email", shareItem.getEmail());

        values.put("_diary_name", shareItem.convertContextToJson());
        values.put("_account_id_server", shareItem.getId_server_account());
        values.put("_account_id", shareItem.getAccount_id());

        mDb.update("ManageShare", values, "_id = ?",
                new String[]{String.valueOf(shareItem.getId())});
    }

    /**
     * Returns the first matching row's value in column 0, which is the local id only if the first
     * column of Tables.ManagerShare.COLUMNS is _id. It returns -1 when nothing matches.
     */
    private long checkExitShareItem(ShareItem item) {
        long shareId = -1;
        Cursor cursor = mDb.query("ManageShare", Tables.ManagerShare.COLUMNS,
                "_share_server_id = ? ",
                new String[]{String.valueOf(item.getId_server_share())}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                shareId = cursor.getLong(0);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return shareId;
    }

    /**
     * Deletes every share row stored for one diary server id, including soft-deleted ones.
     */
    public void deleteShareItemDiaryServerID(long idDiaryServer) {
        mDb.delete("ManageShare", "_diary_item_id = ?",
                new String[]{String.valueOf(idDiaryServer)});
    }

    /**
     * Reads columns by position 0 through 12, so it only works on cursors built with the
     * Tables.ManagerShare.COLUMNS projection, as every caller here uses. There is no try here, so
     * a read error goes to the caller's catch.
     */
    public ShareItem getShareItemFromCursor(Cursor cursor) {
        ShareItem item = new ShareItem();
        item.setId(cursor.getLong(0));

        item.setImage_url(cursor.getString(1));
        item.setPermission(cursor.getInt(2));
        item.setName(cursor.getString(3));
        item.setDiary_server_id(cursor.getLong(4));
        item.setNotify_share(cursor.getInt(5));
        item.setSync(cursor.getInt(6));
        item.setAccount_id(cursor.getString(7));
        item.setStatusShare(cursor.getInt(8));
        item.setId_server_share(cursor.getLong(9));
        item.setIdAccountServer(cursor.getString(10));
        item.setEmail(cursor.getString(11));
        item.conventJsonToContext(cursor.getString(12));
        return item;
    }

    /**
     * @param diaryId diary id
     * @return all shareItem
     */
    public ArrayList<ShareItem> getListFriendShare(long diaryId) {
        // diaryId is compared with _diary_item_id, so it must be the diary's server id. Returns
        // active shares: _norifishare 0 and not soft-deleted.
        ArrayList<ShareItem> listItemFriend = new ArrayList<ShareItem>();
        Cursor cursor = mDb.query("ManageShare", Tables.ManagerShare.COLUMNS,
                "_diary_item_id=? AND _norifishare = ? AND delete_ != ?",
                new String[]{String.valueOf(diaryId), String.valueOf(0), String.valueOf(-1)}, null, null,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    listItemFriend.add(getShareItemFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return listItemFriend;
    }

    /**
     * @param diaryId diary Id
     * @return share items of the diary that are marked as deleted
     */
    public ArrayList<ShareItem> getListRemoveShare(long diaryId) {
        // Returns the soft-deleted shares with _norifishare 0 for one diary server id.
        // maskdeleteShareItem is what puts rows into this set.
        ArrayList<ShareItem> listItemFriend = new ArrayList<ShareItem>();
        Cursor cursor = mDb.query("ManageShare", Tables.ManagerShare.COLUMNS,
                "_norifishare = ? AND delete_ = ? AND _diary_item_id = ?",
                new String[]{String.valueOf(0), String.valueOf(-1), String.valueOf(diaryId)}, null, null,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ShareItem shareItem = getShareItemFromCursor(cursor);
                    listItemFriend.add(shareItem);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return listItemFriend;
    }

    /**
     * @return share items flagged for notification
     */
    public ArrayList<ShareItem> getListDiaryNotifyShare() {
        // Matches _norifishare 1 across all diaries, regardless of delete_.
        ArrayList<ShareItem> listItemFriend = new ArrayList<ShareItem>();
        Cursor cursor = mDb.query("ManageShare", Tables.ManagerShare.COLUMNS,
                "_norifishare =? ",
                new String[]{String.valueOf(1)}, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ShareItem shareItem = getShareItemFromCursor(cursor);
                    listItemFriend.add(shareItem);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return listItemFriend;
    }

    /**
     * @return whether any share item is flagged for notification
     */
    public boolean hasListDiaryNotifyShare() {
        // Runs the same query as getListDiaryNotifyShare but stops at the first row, giving true
        // without mapping anything.
        Cursor cursor = mDb.query("ManageShare", Tables.ManagerShare.COLUMNS,
                "_norifishare =? ",
                new String[]{String.valueOf(1)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }

        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }

        return false;
    }

    /**
     * Looks up by local id and returns null when absent.
     */
    public ShareItem getShareItemById(long id) {
        ShareItem item = null;
        Cursor cursor = mDb.query("ManageShare", Tables.ManagerShare.COLUMNS,
                "_id =?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                item = getShareItemFromCursor(cursor);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return item;
    }

    /**
     * Looks up by the server's share id, the same key insertOrAddUpdateShareItem uses, and returns
     * null when absent.
     */
    public ShareItem getShareItemByInvitationId(long id) {
        ShareItem item = null;
        Cursor cursor = mDb.query("ManageShare", Tables.ManagerShare.COLUMNS,
                "_share_server_id =?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                item = getShareItemFromCursor(cursor);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return item;
    }

    /**
     * The account value is bound as text against _account_id_server. With several matches the
     * first row is returned.
     */
    public ShareItem getShareItemByAccountIdAndDiaryId(long accountId, long diaryid) {
        ShareItem item = null;
        Cursor cursor = mDb.query("ManageShare", Tables.ManagerShare.COLUMNS,
                "_account_id_server =?  AND _diary_item_id =?",
                new String[]{String.valueOf(accountId), String.valueOf(diaryid)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                item = getShareItemFromCursor(cursor);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return item;
    }

    /**
     * Returns the local _id of the first non-deleted diary the query yields, or -1 when none
     * exists.
     */
    public long checkExitsDiary() {
        Cursor cursor = mDb.query("Diary", Tables.Diary.COLUMNS,
                "_deleted != ?", new String[]{String.valueOf(-1)}, null, null,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return -1;
    }

    /**
     * Returns -1 both when the diary row is missing and when its stored server id is itself -1.
     */
    public long getServerIdOfDiary(long dId) {
        long did = -1;
        Cursor cursor = mDb.query("Diary", new String[]{"_server_id"},
                "_id = ?", new String[]{String.valueOf(dId)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    did = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            tryCloseCursor(cursor);
        }
        return did;
    }

    // endregion

    // region INNER CLASS

    // region INNER CLASS DatabaseHelper
    public class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * An inner class tied to this DbHelper instance. Name and version come from the DbHelper
         * constructor, and SQLiteOpenHelper decides from the stored version whether onCreate or
         * onUpgrade runs.
         */
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created. It builds all five tables through
            // the Tables definitions that every query above relies on.
            Tables.Diary.setupTable(db);
            Tables.DiaryItem.setupTable(db);
            Tables.Tags.setupTable(db);
            Tables.MediaData.setupTable(db);
            Tables.ManagerShare.setupTable(db);
        }

        /**
         * SQLiteOpenHelper calls this only when the version passed in is higher than the stored
         * one. The helper is always opened at version 1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // do nothing
        }
    }
    // endregion

    // endregion

    // region HELPER FUNCTIONS
    void tryCloseCursor(Cursor cursor) {
        // Safe to call with null or an already closed cursor, which is why every finally block
        // above can call it without checks.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }
    // endregion
}
