/*
 * Defines the SQLite schema for five tables as nested BaseColumns classes. Each class builds its
 * CREATE TABLE IF NOT EXISTS statement once in a static initializer, and keeps a DROP statement
 * and a COLUMNS array for projections. Its setupTable method runs the create statement.
 * ManageShare, MediaData and Tags each point at a DiaryItem row through _diary_item_id, and
 * DiaryItem points at a Diary row through _diary_id, so a diary owns items and each item owns
 * shares, media and tags.
 */
package com.mivavan.diary.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Tables {

    /**
     * Schema for the table named ManageShare, whose rows reference DiaryItem(_id).
     */
    public static final class ManagerShare implements BaseColumns {
        public static String QUERY_SETUP_TABLE;
        public static String QUERY_DROP_TABLE;

        /**
         * Used as a projection, this array fixes the cursor column indexes, and its order differs
         * from the column order in the CREATE statement.
         */
        public static String[] COLUMNS = {_ID, "_path_image", "_permisson",
                "_user_name", "_diary_item_id",
                "_norifishare", "_sync",
                "_account_id", "_status_pending_share",
                "_share_server_id", "_account_id_server",
                "_email", "_diary_name"
        };

        /**
         * QUERY_SETUP_TABLE takes a toString snapshot, so appending to this builder later does not
         * change the stored query.
         */
        public static StringBuilder builder = new StringBuilder();

        static {
            builder.append("CREATE TABLE IF NOT EXISTS ").append("ManageShare");
            // _ID comes from BaseColumns as "_id". With AUTOINCREMENT, SQLite does not reuse ids
            // of deleted rows.
            builder.append("(").append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            
            builder.append("_path_image").append(" TEXT, ");
            builder.append("_account_id").append(" TEXT, ");
            builder.append("_account_id_server").append(" TEXT, ");
            builder.append("_permisson").append(" INTEGER DEFAULT 0, ");
            builder.append("_status_pending_share").append(" INTEGER DEFAULT 0, ");
            builder.append("_norifishare").append(" INTEGER, ");
            builder.append("_share_server_id").append(" INTEGER, ");
            builder.append("_sync").append(" SYNC DEFAULT 0, ");
            builder.append("_user_name").append(" TEXT, ");
            builder.append("delete_").append(" INTEGER DEFAULT 0, ");
            builder.append("_diary_name").append(" TEXT, ");
            builder.append("_email").append(" TEXT, ");
            // Each column above ends with ", ", so this foreign-key clause closes the column list
            // itself. Reading DiaryItem._ID uses the inherited constant "_id" and does not
            // initialize DiaryItem.
            builder.append("_diary_item_id")
                    .append(" INTEGER, FOREIGN KEY (").append("_diary_item_id").append(
                    ") REFERENCES ").append("DiaryItem").append("(").append(DiaryItem._ID).append(") )");

            // setupTable never runs this statement; only callers that want to drop the table use
            // it.
            QUERY_DROP_TABLE = "DROP TABLE IF EXISTS " + "ManageShare";
            QUERY_SETUP_TABLE = builder.toString();
        }

        /**
         * Because of IF NOT EXISTS, a repeated call is a no-op, and an existing table keeps its
         * old columns even when the builder above gains new ones.
         */
        public static void setupTable(SQLiteDatabase db) {
            db.execSQL(QUERY_SETUP_TABLE);
        }
    }

    /**
     * Schema for MediaData, whose rows reference DiaryItem(_id) in the same way as ManageShare.
     */
    public static final class MediaData implements BaseColumns {
        public static String QUERY_SETUP_TABLE;
        public static String QUERY_DROP_TABLE;

        /**
         * Projection order here matches the COLUMNS order used for cursor indexes, not the CREATE
         * order.
         */
        public static String[] COLUMNS = {_ID, "_md5", "_sync",
                "_minetype", "_diary_item_id"
        };

        public static StringBuilder builder = new StringBuilder();

        static {
            builder.append("CREATE TABLE IF NOT EXISTS ").append("MediaData");
            builder.append("(").append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            builder.append("_md5").append(" TEXT, ");
            builder.append("_sync").append(" INTEGER DEFAULT 0, ");
            builder.append("_minetype").append(" TEXT, ");
            builder.append("_diary_item_id")
                    .append(" INTEGER, FOREIGN KEY (").append("_diary_item_id").append(
                    ") REFERENCES ").append("DiaryItem").append("(").append(DiaryItem._ID).append(") )");

            QUERY_DROP_TABLE = "DROP TABLE IF EXISTS " + "MediaData";
            QUERY_SETUP_TABLE = builder.toString();
        }

        public static void setupTable(SQLiteDatabase db) {
            db.execSQL(QUERY_SETUP_TABLE);
        }
    }

    /**
     * Schema for Tags, which holds one _key string per row for a diary item.
     */
    public static final class Tags implements BaseColumns {
        public static String QUERY_SETUP_TABLE;
        public static String QUERY_DROP_TABLE;

        public static String[] COLUMNS = {_ID, "_key", "_diary_item_id"};

        public static StringBuilder builder = new StringBuilder();

        static {
            // The finished query reads: CREATE TABLE IF NOT EXISTS Tags(_id INTEGER PRIMARY KEY
            // AUTOINCREMENT, _key TEXT, _diary_item_id INTEGER, FOREIGN KEY (_diary_item_id)
            // REFERENCES DiaryItem(_id) ).
            builder.append("CREATE TABLE IF NOT EXISTS ").append("Tags");
            builder.append("(").append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            builder.append("_key").append(" TEXT, ");
            builder.append("_diary_item_id")
                    .append(" INTEGER, FOREIGN KEY (").append("_diary_item_id").append(
                    ") REFERENCES ").append("DiaryItem").append("(").append(DiaryItem._ID).append(") )");

            QUERY_DROP_TABLE = "DROP TABLE IF EXISTS " + "Tags";
            QUERY_SETUP_TABLE = builder.toString();
        }

        public static void setupTable(SQLiteDatabase db) {
            db.execSQL(QUERY_SETUP_TABLE);
        }
    }

    /**
     * Schema for DiaryItem. The other item-level tables reference its _id, and it references Diary
     * through _diary_id.
     */
    public static final class DiaryItem implements BaseColumns {
        public static final String[] COLUMNS = {_ID, "_title",
                "_content", "_content_visible",
                "_time_created", "_time_last_sycn",
                "_time_edit", "_context",
                "_diary_id", "_server_id", "_deleted",
                "_poster", "_create_by", "_create_name",
                "_create_path_image"};
        public static String QUERY_SETUP_TABLE;
        public static String QUERY_DROP_TABLE;


        public static StringBuilder builder = new StringBuilder();

        static {
            builder.append("CREATE TABLE IF NOT EXISTS ").append("DiaryItem");
            builder.append("(").append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            builder.append("_title").append(" TEXT, ");
            builder.append("_content").append(" TEXT, ");
            builder.append("_content_visible").append(" TEXT, ");
            builder.append("_time_created").append(" INTEGER, ");
            builder.append("_time_last_sycn").append(" INTEGER, ");
            builder.append("_time_edit").append(" INTEGER, ");
            builder.append("_context").append(" TEXT, ");
            builder.append("_create_by").append(" TEXT, ");
            builder.append("_create_name").append(" TEXT, ");
            builder.append("_create_path_image").append(" TEXT, ");
            // An item inserted without a server id gets 0 here, whereas Diary defaults its
            // _server_id to -1.
            builder.append("_server_id").append(" INTEGER DEFAULT 0, ");

            builder.append("_need_sync").append(" INTEGER DEFAULT 0, ");
            builder.append("_deleted").append(" INTEGER DEFAULT 0, ");
            builder.append("_poster").append(" TEXT, ");
            // The closing parenthesis of the column list is part of this foreign-key clause, as in
            // the other child tables.
            builder.append("_diary_id")
                    .append(" INTEGER, FOREIGN KEY (").append("_diary_id").append(
                    ") REFERENCES ").append("Diary").append("(").append(Diary._ID).append(") )");

            QUERY_DROP_TABLE = "DROP TABLE IF EXISTS " + "DiaryItem";
            QUERY_SETUP_TABLE = builder.toString();
        }

        public static void setupTable(SQLiteDatabase db) {
            db.execSQL(QUERY_SETUP_TABLE);
        }
    }


    /**
     * Schema for Diary, the top of the reference chain, with no foreign key of its own.
     */
    public static final class Diary implements BaseColumns {
        public static final String[] COLUMNS = {_ID, "_context", "_server_id",
                "_deleted", "_created", "_last_modified",
                "_last_sync", "_NEED_SYNC", "_permission",
        		"_cursor_load_data", "_has_data"};
        
        public static String QUERY_SETUP_TABLE;
        public static String QUERY_DROP_TABLE;

        public static StringBuilder builder = new StringBuilder();

        static {
            builder.append("CREATE TABLE IF NOT EXISTS ").append("Diary");
            builder.append("(").append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            // Rows inserted without _server_id or _permission get -1 for both.
            builder.append("_server_id").append(" INTEGER DEFAULT -1, ");
            builder.append("_deleted").append(" INTEGER DEFAULT 0, ");
            builder.append("_context").append(" TEXT, ");
            builder.append("_cursor_load_data").append(" TEXT, ");
            builder.append("_has_data").append(" INTEGER DEFAULT 0, ");
            builder.append("_created").append(" INTEGER, ");
            builder.append("_permission").append(" INTEGER DEFAULT -1, ");
            builder.append("_last_sync").append(" INTEGER, ");
            builder.append("_NEED_SYNC").append(" INTEGER DEFAULT 0, ");
            // The last column has no trailing comma, so the closing parenthesis is appended on its
            // own in the next step.
            builder.append("_last_modified").append(" INTEGER");
            builder.append(")");

            QUERY_SETUP_TABLE = builder.toString();
            QUERY_DROP_TABLE = "DROP TABLE IF EXISTS "
                    + "Diary";
        }

        /**
         * As with the other tables, IF NOT EXISTS leaves an already existing Diary table
         * unchanged.
         */
        public static void setupTable(SQLiteDatabase db) {
            db.execSQL(QUERY_SETUP_TABLE);
        }
    }
}
