/*
 * Defines the SQLite schema: each nested holder names one table's columns, lists a projection in
 * COLUMNS and creates its table with CREATE TABLE IF NOT EXISTS, so setup leaves existing tables
 * untouched. Every table name lives in Diary. Most holders assemble their SQL once, in a static
 * initializer writing a public StringBuilder, then keep the finished string; DiaryItem builds its
 * SQL on each call. The upgrade methods add one column with ALTER TABLE and suit only tables
 * lacking it. Foreign keys tie entries to diaries, and media, tag links and shares to entries.
 */
package com.mivavan.diary.core.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Tables {

    /**
     * Columns of the diary entry table; _ID comes from BaseColumns and is the autoincrement
     * primary key other tables reference.
     */
    public static final class DiaryItem implements BaseColumns {

        public static final String COL_DIARY_ITEM_TITLE = "_title";
        public static final String COL_DIARY_ITEM_CONTENT = "_content";
        public static final String COL_DIARY_ITEM_CONTENT_VISIBLE = "_content_visible";
        // thoi gian tao nhat ky
        public static final String COL_DIARY_ITEM_TIME_CREATED = "_time_created";
        // thoi gian dong bo cua nhat ky
        public static final String COL_DIARY_ITEM_TIME_LAST_SYNC = "_time_last_sycn";
        // thoi gian sua doi cuoi cung
        public static final String COL_DIARY_ITEM_TIME_EDIT = "_time_edit";
        // dien giai cua nhat ky
        public static final String COL_DIARY_ITEM_CONTEXT = "_context";
        public static final String COL_DIARY_ITEM_CREATE_BY = "_create_by";
        public static final String COL_DIARY_ITEM_CREATE_NAME = "_create_name";
        public static final String COL_DIARY_ITEM_CREATE_PATH = "_create_path_image";
        public static final String COL_DIARY_ITEM_POSTER = "_poster";
        // id trên server đẻ liên kết
        public static final String COL_DIARY_ITEM_SERVER_ID = "_server_id";
        /**
         * Here COL_DIARY_ID is _diary_id, the foreign key to the diary, while Diary.COL_DIARY_ID
         * is _id; the same constant name refers to different columns.
         */
        public static final String COL_DIARY_ID = "_diary_id";
        /**
         * Unlike the other columns this name has no leading underscore, so queries should go
         * through the constant rather than a literal.
         */
        public static final String COL_UUID = "uuid";
        // dùng để đồng bộ dữ liệu
        public static final String COL_DIARY_ITEM_NEED_SYNC = "_need_sync";
        // xóa nhưng chưa đồng bộ lên server
        public static final String COL_DIARY_ITEM_DELETED = "_deleted";

        /**
         * The projection omits COL_DIARY_ITEM_NEED_SYNC, so queries using COLUMNS don't return
         * that flag even though setupTable creates it.
         */
        public static final String[] COLUMNS = {_ID, COL_DIARY_ITEM_TITLE,
                COL_DIARY_ITEM_CONTENT, COL_DIARY_ITEM_CONTENT_VISIBLE,
                COL_DIARY_ITEM_TIME_CREATED, COL_DIARY_ITEM_TIME_LAST_SYNC,
                COL_DIARY_ITEM_TIME_EDIT, COL_DIARY_ITEM_CONTEXT, COL_DIARY_ID,
                COL_DIARY_ITEM_SERVER_ID, COL_DIARY_ITEM_DELETED,
                COL_DIARY_ITEM_POSTER, COL_DIARY_ITEM_CREATE_BY,
                COL_DIARY_ITEM_CREATE_NAME, COL_DIARY_ITEM_CREATE_PATH, COL_UUID};

        /**
         * Builds the statement afresh on every call rather than in a static block.
         */
        public static void setupTable(SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder();
            // Server id, need-sync and deleted default to 0, so a newly inserted entry starts with
            // all three at 0 unless set; _diary_id references Diary's _id.
            builder.append("CREATE TABLE IF NOT EXISTS ").append(Diary.TABLE_DIARY_ITEM).append("(")
                    .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append(COL_DIARY_ITEM_TITLE).append(" TEXT, ")
                    .append(COL_DIARY_ITEM_CONTENT).append(" TEXT, ")
                    .append(COL_DIARY_ITEM_CONTENT_VISIBLE).append(" TEXT, ")
                    .append(COL_DIARY_ITEM_TIME_CREATED).append(" INTEGER, ")
                    .append(COL_DIARY_ITEM_TIME_LAST_SYNC).append(" INTEGER, ")
                    .append(COL_DIARY_ITEM_TIME_EDIT).append(" INTEGER, ")
                    .append(COL_DIARY_ITEM_CONTEXT).append(" TEXT, ")
                    .append(COL_DIARY_ITEM_CREATE_BY).append(" TEXT, ")
                    .append(COL_DIARY_ITEM_CREATE_NAME).append(" TEXT, ")
                    .append(COL_DIARY_ITEM_CREATE_PATH).append(" TEXT, ")
                    .append(COL_DIARY_ITEM_SERVER_ID + " INTEGER DEFAULT 0, ")
                    .append(COL_DIARY_ITEM_NEED_SYNC + " INTEGER DEFAULT 0, ")
                    .append(COL_DIARY_ITEM_DELETED + " INTEGER DEFAULT 0, ")
                    .append(COL_UUID + " TEXT, ").append(COL_DIARY_ITEM_POSTER)
                    .append(" TEXT, ").append(COL_DIARY_ID).append(" INTEGER, ")
                    .append("FOREIGN KEY (").append(COL_DIARY_ID).append(") REFERENCES ")
                    .append(Diary.TABLE_DIARY).append("(").append(_ID).append(")").append(" ")
                    .append(")");

            db.execSQL(builder.toString());
        }

        /**
         * Adds the uuid column to tables created without it; where the column already exists,
         * execSQL throws for the duplicate column name.
         */
        public static void upgradeToV4(SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder();

            builder.append("ALTER TABLE ").append(Diary.TABLE_DIARY_ITEM).append(" ADD COLUMN ")
                    .append(COL_UUID).append(" TEXT ").append(";");
            db.execSQL(builder.toString());
        }
    }

    /**
     * Holds every table name used by the schema plus the columns of the diary table itself.
     */
    public static final class Diary implements BaseColumns {
        public static final String TABLE_DIARY = "Diary";
        public static final String TABLE_DIARY_ITEM = "DiaryItem";
        public static final String TABLE_MANAGESHARE = "ManageShare";
        public static final String TABLE_ACCOUNTMANAGER = "AccountManage";
        public static final String TABLE_TAGDIARYITEM = "TagDiaryItems";
        public static final String TABLE_MEDIADATA = "MediaData";
        /**
         * All holders build their SQL from these names, so renaming one makes new setup create a
         * new table while older databases keep the old one.
         */
        public final static String TABLE_WIDGET_INFORMATION = "WidgetInformation";
        public final static String TABLE_TAG = "TableTag";

        /**
         * Same value as BaseColumns._ID, so either constant addresses the primary key.
         */
        public static final String COL_DIARY_ID = "_id";
        public static final String COL_DIARY_SERVER_ID = "_server_id";
        public static final String COL_DIARY_DELETED = "_deleted";
        public static final String COL_DIARY_CONTEXT = "_context";
        public static final String COL_DIARY_CURSOR_LOAD_DATA = "_cursor_load_data";
        public static final String COL_DIARY_HAVE_DATA = "_has_data";
        public static final String COL_DIARY_CREATED = "_created";
        public static final String COL_DIARY_PERMISSION = "_permission";
        public static final String COL_DIARY_LAST_MODIFIED = "_last_modified";
        public static final String COL_DIARY_LAST_SYNC = "_last_sync";
        /**
         * Spelled in upper case; SQLite treats column names case-insensitively, so this and a
         * lower-case spelling name the same column.
         */
        public static final String COL_DIARY_NEED_SYNC = "_NEED_SYNC";

        public static final String COL_DIARY_LAST_PICK = "_last_pick";

        /**
         * Queries projecting COLUMNS get cursor positions in this order, for example _id at 0,
         * _context at 1 and _server_id at 2.
         */
        public static final String[] COLUMNS = {COL_DIARY_ID, COL_DIARY_CONTEXT,
                COL_DIARY_SERVER_ID, COL_DIARY_DELETED, COL_DIARY_CREATED, COL_DIARY_LAST_MODIFIED,
                COL_DIARY_LAST_SYNC, COL_DIARY_NEED_SYNC, COL_DIARY_PERMISSION,
                COL_DIARY_CURSOR_LOAD_DATA, COL_DIARY_HAVE_DATA, COL_DIARY_LAST_PICK};

        /**
         * Shared builder filled once by the static block; appending to it later does not change
         * QUERY_SETUP_TABLE, which is already a fixed string.
         */
        public static StringBuilder builder = new StringBuilder();
        public static String QUERY_SETUP_TABLE;
        public static String QUERY_DROP_TABLE;
        static {

            // Server id and permission default to -1 while the deleted, has-data, need-sync and
            // last-pick flags default to 0.
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_DIARY).append("(")
                    .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append(Diary.COL_DIARY_SERVER_ID + " INTEGER DEFAULT -1, ")
                    .append(COL_DIARY_DELETED + " INTEGER DEFAULT 0, ").append(COL_DIARY_CONTEXT)
                    .append(" TEXT, ").append(COL_DIARY_CURSOR_LOAD_DATA).append(" TEXT, ")
                    .append(COL_DIARY_HAVE_DATA).append(" INTEGER DEFAULT 0, ")
                    .append(COL_DIARY_CREATED).append(" INTEGER, ").append(COL_DIARY_PERMISSION)
                    .append(" INTEGER DEFAULT -1, ").append(COL_DIARY_LAST_SYNC).append(" INTEGER, ")
                    .append(COL_DIARY_NEED_SYNC).append(" INTEGER DEFAULT 0, ")
                    .append(COL_DIARY_LAST_PICK).append(" INTEGER DEFAULT 0, ")
                    .append(COL_DIARY_LAST_MODIFIED).append(" INTEGER").append(")");

            QUERY_SETUP_TABLE = builder.toString();
            // The drop statement is only prepared here; nothing in these holders executes it.
            QUERY_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_DIARY;
        }

        public static void setupTable(SQLiteDatabase db) {
            // Runs the prebuilt statement, which the static block has filled before this method
            // can first be called.
            db.execSQL(QUERY_SETUP_TABLE);
        }

        /**
         * Adds _last_pick with default 0 to older tables, so existing rows read 0; a second run
         * fails with a duplicate column error.
         */
        public static void upgradeToV6LastPick(SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder();

            builder.append("ALTER TABLE ").append(TABLE_DIARY).append(" ADD COLUMN ")
                    .append(COL_DIARY_LAST_PICK).append(" INTEGER DEFAULT 0 ").append(";");
            db.execSQL(builder.toString());
        }
    }

    /**
     * Stores the diary and current diary item shown by each widget
     */
    public static final class Widget44Information implements BaseColumns {

        /**
         * Names _diary_id, but this table's statement declares no foreign key for it.
         */
        public final static String COL_WIDGET_ID = "_widget_id";
        public final static String COL_DIARY_ID = "_diary_id";
        public final static String COL_CURRENT_DIARY_ITEM = "_current_diary_item";

        public static String[] COLUMNS = {_ID, COL_WIDGET_ID, COL_DIARY_ID, COL_CURRENT_DIARY_ITEM};

        public static StringBuilder builder = new StringBuilder();
        public static String QUERY_SETUP_TABLE;
        public static String QUERY_DROP_TABLE;
        static {

            // Nothing marks _widget_id unique, so the table alone doesn't stop two rows for one
            // widget.
            builder.append("CREATE TABLE IF NOT EXISTS ").append(Diary.TABLE_WIDGET_INFORMATION)
                    .append("(").append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append(COL_WIDGET_ID + " INTEGER, ").append(COL_DIARY_ID + " INTEGER, ")
                    .append(COL_CURRENT_DIARY_ITEM + " INTEGER");
            builder.append(")");

            QUERY_SETUP_TABLE = builder.toString();
            QUERY_DROP_TABLE = "DROP TABLE IF EXISTS " + Diary.TABLE_WIDGET_INFORMATION;
        }

        public static void setupTable(SQLiteDatabase db) {
            db.execSQL(QUERY_SETUP_TABLE);
        }
    }

    /**
     * Stores media data attached to each diary item
     */
    public static final class MediaData implements BaseColumns {

        public final static String COL_MD5 = "_md5";
        public final static String COL_SYNC = "_sync";
        public final static String COL_MINETYPE = "_minetype";
        public final static String COL_DIARY_ITEM_ID = "_diary_item_id";

        public static String[] COLUMNS = {_ID, COL_MD5, COL_SYNC, COL_MINETYPE, COL_DIARY_ITEM_ID};
        public static StringBuilder builder = new StringBuilder();
        public static String QUERY_SETUP_TABLE;
        public static String QUERY_DROP_TABLE;

        static {
            // Each media row references a DiaryItem _id through _diary_item_id; _sync defaults to
            // 0 when not given.
            builder.append("CREATE TABLE IF NOT EXISTS ").append(Diary.TABLE_MEDIADATA).append("(")
                    .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append(COL_MD5).append(" TEXT, ").append(COL_SYNC)
                    .append(" INTEGER DEFAULT 0, ").append(COL_MINETYPE).append(" TEXT, ")
                    .append(COL_DIARY_ITEM_ID + " INTEGER, ").append("FOREIGN KEY (")
                    .append(COL_DIARY_ITEM_ID).append(") REFERENCES ").append(Diary.TABLE_DIARY_ITEM)
                    .append("(").append(_ID).append(")").append(" )");

            QUERY_SETUP_TABLE = builder.toString();
            QUERY_DROP_TABLE = "DROP TABLE IF EXISTS " + Diary.TABLE_MEDIADATA;
        }

        public static void setupTable(SQLiteDatabase db) {
            db.execSQL(QUERY_SETUP_TABLE);
        }
    }

    /**
     * Tag rows, each identified by a uuid and a key string and tied to a diary rather than to an
     * entry; links to entries are kept in the tag-to-item table.
     */
    public static final class TableTag implements BaseColumns {

        /**
         * Starts with an underscore, unlike DiaryItem's uuid column.
         */
        public static final String COL_TAG_UUID = "_uuid";
        public static final String COL_TAG_KEY = "_key";
        // lưu vết lần sửa cuối cùng (tự sinh ra)
        public static final String COL_TAG_LAST_SYNC = "_last_sync";
        public static final String COL_TAG_NEED_SYNC = "_NEED_SYNC";
        public static final String COL_TAG_DELETED = "_deleted";
        public static final String COL_TAG_SERVER_ID = "_server_id";
        public static final String COL_DIARY_ID = "_diary_id";

        public static final String[] COLUMNS = {_ID, COL_TAG_UUID, COL_TAG_KEY, COL_DIARY_ID,
                COL_TAG_LAST_SYNC, COL_TAG_NEED_SYNC, COL_TAG_SERVER_ID, COL_TAG_DELETED};

        public static StringBuilder builder = new StringBuilder();
        public static String QUERY_SETUP_TABLE;
        public static String QUERY_DROP_TABLE;
        static {
            // _server_id has no default here, so it stays NULL until set, unlike the diary tables
            // that default it to 0 or -1.
            builder.append("CREATE TABLE IF NOT EXISTS ").append(Diary.TABLE_TAG).append("(")
                    .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append(COL_TAG_UUID + " TEXT, ").append(COL_TAG_KEY + " TEXT, ")
                    .append(COL_TAG_LAST_SYNC + " INTEGER, ")
                    .append(COL_TAG_NEED_SYNC + " INTEGER DEFAULT 0, ")
                    .append(COL_TAG_SERVER_ID + " INTEGER, ")
                    .append(COL_TAG_DELETED + " INTEGER DEFAULT 0, ")
                    .append(COL_DIARY_ID + " INTEGER, ").append("FOREIGN KEY (")
                    .append(COL_DIARY_ID).append(") REFERENCES ").append(Diary.TABLE_DIARY)
                    .append("(").append(_ID).append(")").append(" )");

            QUERY_SETUP_TABLE = builder.toString();
            QUERY_DROP_TABLE = "DROP TABLE IF EXISTS " + Diary.TABLE_TAG;
        }

        public static void setupTable(SQLiteDatabase db) {
            db.execSQL(QUERY_SETUP_TABLE);
        }

        /**
         * setupTable already creates _deleted, so on a freshly set-up table this ALTER fails with
         * a duplicate column error.
         */
        public static void upgradeToV7(SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder();

            builder.append("ALTER TABLE ").append(Diary.TABLE_TAG).append(" ADD COLUMN ")
                    .append(COL_TAG_DELETED).append(" INTEGER DEFAULT 0 ").append(";");
            db.execSQL(builder.toString());
        }
    }

    /**
     * Links tags to diary items
     */
    public static final class TagDiItems implements BaseColumns {

        /**
         * Instance fields, not static like the other holders', so these names need an object;
         * COLUMNS and the SQL repeat the literal strings instead.
         */
        public final String COL_TAB_ID = "_tab_id";
        public final String COL_DIARY_ITEM_ID = "_diary_item_id";

        public static String[] COLUMNS = {_ID, "_tab_id", "_diary_item_id"};

        public static StringBuilder builder = new StringBuilder();
        public static String QUERY_SETUP_TABLE;
        public static String QUERY_DROP_TABLE;
        static {
            // Only _diary_item_id has a foreign key to DiaryItem; _tab_id carries no constraint.
            builder.append("CREATE TABLE IF NOT EXISTS ").append(Diary.TABLE_TAGDIARYITEM)
                    .append("(").append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append("_tab_id INTEGER, ").append("_diary_item_id INTEGER, ")
                    .append("FOREIGN KEY (").append("_diary_item_id").append(") REFERENCES ")
                    .append(Diary.TABLE_DIARY_ITEM).append("(").append(_ID).append(")").append(" )");

            QUERY_SETUP_TABLE = builder.toString();
            QUERY_DROP_TABLE = "DROP TABLE IF EXISTS " + Diary.TABLE_TAGDIARYITEM;
        }

        public static void setupTable(SQLiteDatabase db) {
            db.execSQL(QUERY_SETUP_TABLE);
        }
    }

    /**
     * Share records per diary entry, holding account ids, user details, permission, pending
     * status, server share id and a delete flag.
     */
    public static final class ManagerShare implements BaseColumns {

        // notifi share
        public final static String COL_NOTIFI = "_norifishare";
        // sync shre
        public final static String COL_MANAGERSHARE_SYNC = "_sync";
        public final static String COL_MANAGERSHARE_PATHIMAGE = "_path_image";
        public final static String COL_MANAGERSHARE_PERMISSON = "_permisson";
        public final static String COL_MANAGERSHARE_USER_NAME = "_user_name";
        public final static String COL_STATUS_PENDING_SHARE = "_status_pending_share";
        public final static String COL_SHARE_SERVER_ID = "_share_server_id";
        public final static String COL_DIARY_ITEM_ID = "_diary_item_id";
        /**
         * Uses a trailing underscore, unlike the other columns; the SQL creates it but COLUMNS
         * doesn't include it.
         */
        public final static String COL_MANAGERSHARE_DELETE = "delete_";
        public final static String COL_ACCOUNT_ID = "_account_id";
        public final static String COL_ACCOUNT_ID_SERVER = "_account_id_server";
        public final static String COL_USER_EMAIL = "_email";
        public final static String COL_DIARY_NAME = "_diary_name";

        public static String[] COLUMNS = {_ID, COL_MANAGERSHARE_PATHIMAGE,
                COL_MANAGERSHARE_PERMISSON, COL_MANAGERSHARE_USER_NAME, COL_DIARY_ITEM_ID,
                COL_NOTIFI, COL_MANAGERSHARE_SYNC, COL_ACCOUNT_ID, COL_STATUS_PENDING_SHARE,
                COL_SHARE_SERVER_ID, COL_ACCOUNT_ID_SERVER, COL_USER_EMAIL, COL_DIARY_NAME};

        public static StringBuilder builder = new StringBuilder();
        public static String QUERY_SETUP_TABLE;
        public static String QUERY_DROP_TABLE;
        static {

            // _sync is declared with the type name SYNC; SQLite accepts any type name and gives
            // this one numeric affinity.
            builder.append("CREATE TABLE IF NOT EXISTS ").append(Diary.TABLE_MANAGESHARE)
                    .append("(").append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append(COL_MANAGERSHARE_PATHIMAGE + " TEXT, ")
                    .append(COL_ACCOUNT_ID + " TEXT, ").append(COL_ACCOUNT_ID_SERVER + " TEXT, ")
                    .append(COL_MANAGERSHARE_PERMISSON + " INTEGER DEFAULT 0, ")
                    .append(COL_STATUS_PENDING_SHARE + " INTEGER DEFAULT 0, ")
                    .append(COL_NOTIFI + " INTEGER, ").append(COL_SHARE_SERVER_ID + " INTEGER, ")
                    .append(COL_MANAGERSHARE_SYNC + " SYNC DEFAULT 0, ")
                    .append(COL_MANAGERSHARE_USER_NAME + " TEXT, ")
                    .append(COL_MANAGERSHARE_DELETE + " INTEGER DEFAULT 0, ")
                    .append(COL_DIARY_NAME + " TEXT, ").append(COL_USER_EMAIL + " TEXT, ")
                    .append(COL_DIARY_ITEM_ID + " INTEGER, ").append("FOREIGN KEY (")
                    .append(COL_DIARY_ITEM_ID).append(") REFERENCES ")
                    .append(Diary.TABLE_DIARY_ITEM).append("(").append(_ID).append(")").append(" )");

            QUERY_SETUP_TABLE = builder.toString();
            QUERY_DROP_TABLE = "DROP TABLE IF EXISTS " + Diary.TABLE_MANAGESHARE;
        }

        public static void setupTable(SQLiteDatabase db) {
            db.execSQL(QUERY_SETUP_TABLE);
        }
    }

    /**
     * Stores account information
     */
    public static final class AccountManager implements BaseColumns {

        public final static String COL_ACCOUNT_ID = "_account_id";
        public final static String COL_ACCOUNT_ID_SERVER = "_account_id_server";
        public final static String COL_NAME = "_name";
        /**
         * Lacks the leading underscore the other account columns use.
         */
        public final static String COL_AVATAR = "avatar";
        public final static String COL_EMAIL = "_email";

        public static String[] COLUMNS = {_ID, COL_ACCOUNT_ID, COL_ACCOUNT_ID_SERVER, COL_NAME,
                COL_AVATAR, COL_EMAIL};
        public static StringBuilder builder = new StringBuilder();
        public static String QUERY_SETUP_TABLE;
        public static String QUERY_DROP_TABLE;

        static {
            // Also creates a need-sync column named from DiaryItem's constant, defaulting to 0,
            // which COLUMNS does not list.
            builder.append("CREATE TABLE IF NOT EXISTS ").append(Diary.TABLE_ACCOUNTMANAGER)
                    .append("(").append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append(COL_ACCOUNT_ID + " TEXT, ").append(COL_ACCOUNT_ID_SERVER + " TEXT, ")
                    .append(COL_NAME + " TEXT, ").append(COL_AVATAR + " TEXT, ")
                    .append(COL_EMAIL + " TEXT ,").append(DiaryItem.COL_DIARY_ITEM_NEED_SYNC)
                    .append(" INTEGER DEFAULT 0 )");

            QUERY_SETUP_TABLE = builder.toString();
            QUERY_DROP_TABLE = "DROP TABLE IF EXISTS " + Diary.TABLE_ACCOUNTMANAGER;
        }

        public static void setupTable(SQLiteDatabase db) {
            db.execSQL(QUERY_SETUP_TABLE);
        }
    }

}
