/*
 * Creates and rebuilds the SQLite schema the data provider reads. It holds a file table and a
 * folder table, plus staging copies tmp_file and tmp_folder with the same columns (tmp_file adds
 * ext1 and ext2). Four views join each file row to its folder row: one unfiltered and three
 * filtered by mimetype. getInstance hands out one helper per process, built on the application
 * context. SQLiteOpenHelper calls onCreate on a new database and onUpgrade when DATABASE_VERSION
 * is above the stored version; an upgrade keeps no rows, dropping every object and running
 * onCreate again.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The data provider's database: folders and files of the signed-in clouds, their staging tables,
 * and the views that join a file to its folder.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * The one shared helper; it is set only inside getInstance, under the class lock.
     */
    private static DataBaseHelper sInstance;

    /**
     * These columns are shared by file and tmp_file; each CREATE TABLE puts the _id key in front
     * of them, and folderid holds a folder row's _id, which is the key the views join on.
     */
    private static final String FILE_COLUMNS = "cloud_id TEXT, name TEXT, folderid INTEGER, mimetype INTEGER, "
            + "mimetype_detail INTEGER, url_expired_time INTEGER, thumbnail TEXT, thumbnail_uri TEXT, "
            + "rawfile TEXT, rawfile_width INTEGER, rawfile_height INTEGER, rawfile_uri TEXT, linkuri TEXT, "
            + "duration INTEGER, artist TEXT, track_name TEXT, album TEXT, size INTEGER, camera_make TEXT, "
            + "camera_model TEXT, location_altitude REAL, location_latitude REAL, location_longitude REAL, "
            + "lastmodifytime INTEGER, createtime INTEGER, verify INTEGER, ext TEXT";

    /**
     * These columns are shared by folder and tmp_folder; the _id key is put in front of them by
     * CREATE TABLE.
     */
    private static final String FOLDER_COLUMNS = "cloud_id TEXT, cloud_type INTEGER, name TEXT, user_id TEXT, "
            + "lastmodifytime INTEGER, createtime INTEGER, cover_cloud_id TEXT, hasfile INTEGER";

    /**
     * Every view builds on this select. The inner join leaves out files whose folderid matches no
     * folder _id. folder.cloud_id is renamed folder_cloud_id so it does not clash with
     * file.cloud_id, and folder._id becomes folder_id.
     */
    private static final String VIEW_FILE_SELECT = "SELECT file.*, folder._id AS folder_id, "
            + "folder.cloud_id AS folder_cloud_id, folder.user_id AS user_id, folder.cloud_type AS cloud_type "
            + "FROM file JOIN folder ON file.folderid = folder._id";

    public static synchronized DataBaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, so the static field does
            // not hold a short-lived caller such as an Activity.
            sInstance = new DataBaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DataBaseHelper(Context context) {
        super(context, DataBaseConstants.DATABASE_NAME, null, DataBaseConstants.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE file (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + FILE_COLUMNS + ")");
        db.execSQL("CREATE TABLE folder (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + FOLDER_COLUMNS + ")");
        db.execSQL("CREATE TABLE tmp_file (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + FILE_COLUMNS
                + ", ext1 TEXT, ext2 INTEGER)");
        db.execSQL("CREATE TABLE tmp_folder (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + FOLDER_COLUMNS + ")");
        db.execSQL("CREATE VIEW view_file AS " + VIEW_FILE_SELECT);
        // Each media view adds a WHERE on file.mimetype to the shared select, so a file appears in
        // view_files_image only when its mimetype equals MIMETYPE_IMAGE.
        db.execSQL("CREATE VIEW view_files_image AS " + VIEW_FILE_SELECT + " WHERE file.mimetype = "
                + DataBaseConstants.MIMETYPE_IMAGE);
        db.execSQL("CREATE VIEW view_files_video AS " + VIEW_FILE_SELECT + " WHERE file.mimetype = "
                + DataBaseConstants.MIMETYPE_VIDEO);
        db.execSQL("CREATE VIEW view_files_music AS " + VIEW_FILE_SELECT + " WHERE file.mimetype = "
                + DataBaseConstants.MIMETYPE_MUSIC);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Views are dropped before the tables they select from, and every object is dropped so
        // that onCreate below finds no name already in use.
        db.execSQL("DROP VIEW IF EXISTS view_files_music");
        db.execSQL("DROP VIEW IF EXISTS view_files_video");
        db.execSQL("DROP VIEW IF EXISTS view_files_image");
        db.execSQL("DROP VIEW IF EXISTS view_file");
        db.execSQL("DROP TABLE IF EXISTS tmp_folder");
        db.execSQL("DROP TABLE IF EXISTS tmp_file");
        db.execSQL("DROP TABLE IF EXISTS folder");
        db.execSQL("DROP TABLE IF EXISTS file");
        onCreate(db);
    }
}
