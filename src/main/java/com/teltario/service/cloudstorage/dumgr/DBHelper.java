/*
 * Creates and versions an SQLite database holding a download/upload cache table plus a task table
 * and a task group table for each of eight cloud services. SQLiteOpenHelper calls onCreate for a
 * new database file, and calls onUpgrade or onDowngrade when the stored version differs from the
 * one given to the constructor. Both version paths call
 * DownloadAndUploadCache.deleteAllFileInCacheDB, drop every table named by getTableList and then
 * rebuild through onCreate, so any version change discards all stored rows. onCreate uses
 * isExistTable to decide whether to run that same cache call before creating tables.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Every table created in onCreate must also be named in getTableList. An unlisted table would
 * survive a version change with its old schema, because the CREATE TABLE IF NOT EXISTS in onCreate
 * would then skip it.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Copied from MgrLog. It gates the logs in onUpgrade, onDowngrade and dropAllTable, while the
     * logs in onCreate and isExistTable print regardless of it.
     */
    private static final boolean DBG = MgrLog.DBG;

    public DBHelper(Context context) {
        // Opens the file "download_db_9" at schema version 10 with the default cursor factory.
        // Raising the number to 11 makes the next open call onUpgrade(db, 10, 11), which wipes and
        // recreates every table.
        super(context, "download_db_9", null, 10);
    }

    /**
     * Runs inside the transaction SQLiteOpenHelper opens for a new database, and is also called
     * directly by onUpgrade and onDowngrade after they drop the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // The cache table is checked before any CREATE runs. On a fresh file, or right after
        // dropAllTable, it is absent and the cache call below runs; if the table already exists,
        // that call is skipped.
        boolean isExist = isExistTable(db, "download_and_upload_cache_table");
        Log.d("SQLiteOpenHelper", "onCreate isExist:" + isExist);
        //Clean all files where in cache db
        if (!isExist) {
            DownloadAndUploadCache dnCache = DownloadAndUploadCache.getCacheInstance();
            dnCache.deleteAllFileInCacheDB();
        }

        // Column order here is the order of ConstantValue.mCols_Cache. SQLite gives "long integer"
        // INTEGER affinity because the type name contains INT, and gives "boolean" NUMERIC
        // affinity. "integer primary key autoincrement" makes _id the rowid and keeps ids from
        // being reused after deletes.
        db.execSQL("Create table if not exists download_and_upload_cache_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "url_src text,"
                + "file_path text,"
                + "file_size long integer,"
                + "request_counter integer,"
                + "last_modify_date text,"
                + "storage_type integer,"
                + "_index text,"
                + "success boolean,"
                + "file_name text,"
                + "dest_path text,"
                + "file_md5 text );");

        // IF NOT EXISTS turns each statement into a no-op when the table is already present, so a
        // second run of onCreate does not fail. task_directory is declared integer while the path
        // and name columns are text.
        db.execSQL("Create table if not exists skydrive_task_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "task_uuid text,"
                + "task_state integer,"
                + "task_type integer,"
                + "task_directory integer,"
                + "task_file_scr_path text,"
                + "task_file_tmp_path text,"
                + "task_file_parent_path text,"
                + "task_file_dst_path text,"
                + "task_file_size long integer,"
                + "task_file_name text,"
                + "task_file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer );");

        // All group tables share this eight-column layout, matching the ConstantValue group
        // arrays.
        db.execSQL("Create table if not exists skydrive_task_group_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text );");

        // Dropbox task rows live in a table named dropbox_resume_table rather than *_task_table,
        // and it adds task_uploadid and task_offset after the common columns.
        db.execSQL("Create table if not exists dropbox_resume_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "directory integer,"
                + "file_scr_path text,"
                + "file_tmp_path text,"
                + "file_parent_path text,"
                + "file_dst_path text,"
                + "file_size long integer,"
                + "file_name text,"
                + "file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_uploadid text,"
                + "task_offset long integer);");

        db.execSQL("Create table if not exists dropbox_task_group_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text );");

        // asuswebstorage and homecloud use task_-prefixed column names like skydrive, while
        // dropbox, googledrive, baidupcs, aucloud and yandex use bare names such as file_size.
        // Each ConstantValue array must follow its table's spelling.
        db.execSQL("Create table if not exists asuswebstorage_task_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "task_directory integer,"
                + "task_file_scr_path text,"
                + "task_file_tmp_path text,"
                + "task_file_parent_path text,"
                + "task_file_dst_path text,"
                + "task_file_size long integer,"
                + "task_file_name text,"
                + "task_file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_attribute text,"
                + "file_check_sum text,"
                + "translation_id text );");

        db.execSQL("Create table if not exists asuswebstorage_task_group_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text );");

        // Only homecloud adds task_device_id, placed before file_check_sum.
        db.execSQL("Create table if not exists homecloud_task_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "task_directory integer,"
                + "task_file_scr_path text,"
                + "task_file_tmp_path text,"
                + "task_file_parent_path text,"
                + "task_file_dst_path text,"
                + "task_file_size long integer,"
                + "task_file_name text,"
                + "task_file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_attribute text,"
                + "task_device_id text,"
                + "file_check_sum text,"
                + "translation_id text );");

        db.execSQL("Create table if not exists homecloud_task_group_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text );");

        // googledrive, aucloud and yandex resume tables share this 16-column shape, with
        // task_upload_url stored as text.
        db.execSQL("Create table if not exists googledrive_resume_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "directory integer,"
                + "file_scr_path text,"
                + "file_tmp_path text,"
                + "file_parent_path text,"
                + "file_dst_path text,"
                + "file_size long integer,"
                + "file_name text,"
                + "file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_upload_url text );");

        // The name is google_task_group_table, not googledrive_. getTableList uses the same
        // spelling, which is what lets dropAllTable remove it.
        db.execSQL("Create table if not exists google_task_group_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text );");

        // Same columns as the googledrive table, plus file_md5 as the last column.
        db.execSQL("Create table if not exists baidupcs_resume_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "directory integer,"
                + "file_scr_path text,"
                + "file_tmp_path text,"
                + "file_parent_path text,"
                + "file_dst_path text,"
                + "file_size long integer,"
                + "file_name text,"
                + "file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_upload_url text,"
                + "file_md5 text );");

        db.execSQL("Create table if not exists baidupcs_task_group_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text );");

        db.execSQL("Create table if not exists aucloud_resume_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "directory integer,"
                + "file_scr_path text,"
                + "file_tmp_path text,"
                + "file_parent_path text,"
                + "file_dst_path text,"
                + "file_size long integer,"
                + "file_name text,"
                + "file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_upload_url text );");

        db.execSQL("Create table if not exists aucloud_task_group_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text );");

        db.execSQL("Create table if not exists yandex_resume_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "directory integer,"
                + "file_scr_path text,"
                + "file_tmp_path text,"
                + "file_parent_path text,"
                + "file_dst_path text,"
                + "file_size long integer,"
                + "file_name text,"
                + "file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_upload_url text );");

        // This is the last of 17 CREATE statements, and getTableList names the same 17 tables.
        db.execSQL("Create table if not exists yandex_task_group_table"
                + "(_id"
                + " integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text );");
    }

    /**
     * Returns true only when sqlite_master has a table entry whose name equals the trimmed
     * argument. A null name returns false without querying. A query error is logged and also
     * returns false, so a failure looks the same as a missing table.
     */
    public boolean isExistTable(SQLiteDatabase db, String tableName) {
        Log.d("SQLiteOpenHelper", "tabbleIsExist tableName:" + tableName);

        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        boolean result = false;
        try {
            // SQLite matches identifiers case-insensitively, so "Sqlite_master" resolves to the
            // schema table. The name is bound as a parameter rather than joined into the SQL.
            String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
            cursor = db.rawQuery(sql, new String[] { tableName.trim() });
            // count(*) always yields exactly one row, so this reads 0 for a missing table and 1
            // for a present one.
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }

        } catch (Exception e) {
            // The exception is not rethrown, and result keeps its initial false.
            Log.e("SQLiteOpenHelper", "tabbleIsExist Exception:" + e.toString());
        } finally {
            // Runs on success and on error, so the cursor is released in both cases.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Handles any older stored version, for example 9 to 10, with a full wipe rather than ALTER
     * statements: rows in every table are lost, and onCreate rebuilds empty tables at the new
     * schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DBG)
            Log.d("SQLiteOpenHelper", "onUpgrade oldVersion:" + oldVersion + " newVersion:"
                    + newVersion);
        dropAllTable(db);
        onCreate(db);
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade. Opening a
     * version-11 file with this code, which asks for version 10, wipes and rebuilds it instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DBG)
            Log.d("SQLiteOpenHelper", "onDowngrade oldVersion:" + oldVersion + " newVersion:"
                    + newVersion);
        dropAllTable(db);
        onCreate(db);
    }

    /**
     * Makes the cache call before any table is dropped, then drops each listed table. DROP TABLE
     * IF EXISTS makes names absent from the file harmless, and since no table references another,
     * the drop order does not matter.
     */
    private void dropAllTable(SQLiteDatabase db) {
        DownloadAndUploadCache dnCache = DownloadAndUploadCache.getCacheInstance();
        dnCache.deleteAllFileInCacheDB();

        // Only the names in getTableList are dropped; any other table in the file is left in
        // place.
        ArrayList<String> mTableList = getTableList();
        if (DBG)
            Log.d("SQLiteOpenHelper", "dropAllTable mTableList.size():" + mTableList.size());
        for (int i = 0; i < mTableList.size(); i++) {
            String tableName = mTableList.get(i);
            if (DBG)
                if (DBG)
                    Log.d("SQLiteOpenHelper", "dropAllTable tableName:" + tableName);
            db.execSQL(" DROP TABLE IF EXISTS "
                    + tableName);
        }

    }

    /**
     * Builds a new list of the 17 table names on each call. The order differs from onCreate
     * (skydrive group comes before skydrive task), which has no effect on dropping.
     */
    private ArrayList<String> getTableList() {
        ArrayList<String> tableList = new ArrayList<String>();

        tableList.add("download_and_upload_cache_table");
        tableList.add("skydrive_task_group_table");
        tableList.add("skydrive_task_table");
        tableList.add("dropbox_resume_table");
        tableList.add("dropbox_task_group_table");
        tableList.add("asuswebstorage_task_table");
        tableList.add("asuswebstorage_task_group_table");
        tableList.add("homecloud_task_table");
        tableList.add("homecloud_task_group_table");
        tableList.add("googledrive_resume_table");
        tableList.add("google_task_group_table");
        tableList.add("baidupcs_resume_table");
        tableList.add("baidupcs_task_group_table");
        tableList.add("aucloud_resume_table");
        tableList.add("aucloud_task_group_table");
        tableList.add("yandex_resume_table");
        tableList.add("yandex_task_group_table");

        return tableList;
    }

}
