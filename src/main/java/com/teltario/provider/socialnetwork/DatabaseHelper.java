/*
 * Creates and maintains the local SQLite schema for social network data: albums, media, stream
 * items, users, comments, locations, events, friend groups, check-ins, pages and accounts.
 * SQLiteOpenHelper calls onCreate when the file has no schema, and onUpgrade or onDowngrade when
 * the stored version differs from DATABASE_VERSION. Both of the latter go through reCreateDB,
 * which drops every table and rebuilds it through onCreate, so any version change discards all
 * stored rows. getInstance hands out one shared helper for the process.
 */
package com.teltario.provider.socialnetwork;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltario.provider.socialnetwork.utils.LogUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process. Only the
     * context of that first call is used, and later contexts are ignored.
     */
    private static DatabaseHelper sInstance = null;

    private static final String DATABASE_NAME = "socialnetwork.db";
    /**
     * Raising or lowering this number makes the next open wipe and rebuild every table, because
     * onUpgrade and onDowngrade both call reCreateDB.
     */
    private static final int DATABASE_VERSION = 20;

    public static DatabaseHelper getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        return sInstance;
    }

    /**
     * Public, so callers can open a helper with another file name or version that is separate from
     * the shared instance.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                           int version) {
        super(context, name, factory, version);
    }

    /**
     * The tables declare no foreign keys, so the order of these calls carries no dependency. Every
     * table created here must also be dropped in reCreateDB.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtils.d(TAG, "onCreate");
        createAlbumsTable(db);
        createMediaTable(db);
        createStreamItemsTable(db);
        createStreamItemDataTable(db);
        createUsersTable(db);
        createUserDataTable(db);
        createCommentsTable(db);
        createLocationsTable(db);
        createEventsTable(db);
        createFriendGroupsTable(db);
        createCheckinsTable(db);
        createPagesTable(db);
        createAccountsTable(db);
    }

    private void createAlbumsTable(SQLiteDatabase db) {
        LogUtils.w(TAG, "createAlbumsTable");
        // The UNIQUE constraint makes an album unique per account and source, so the same album_id
        // may exist under two accounts. Inserting a row that repeats all three values fails unless
        // the caller picks another conflict policy. Columns declared LONG get NUMERIC affinity in
        // SQLite, so whole-number times are stored as integers.
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, source INTEGER NOT NULL, account TEXT NOT NULL, album_id TEXT NOT NULL, album_name TEXT NOT NULL, author_id TEXT NOT NULL, media_count TEXT, created_time LONG, modified_time LONG, link TEXT, description TEXT, location TEXT, dirty INTEGER NOT NULL, cover TEXT, cover_url TEXT, cover_mimetype TEXT, al_data1 TEXT, al_data2 TEXT, al_data3 TEXT, al_data4 TEXT, al_data5 TEXT, CONSTRAINT consraint_id UNIQUE (account, source, album_id));");
    }

    private void createMediaTable(SQLiteDatabase db) {
        LogUtils.w(TAG, "createMediaTable");
        // Nothing in the schema links raw_album_id to albums, but it is part of the uniqueness
        // key, so one media_id can appear once per album within an account and source. can_like
        // and can_comment default to 1 when an insert leaves them out.
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, source INTEGER NOT NULL, account TEXT NOT NULL, media_id TEXT NOT NULL, media_type TEXT NOT NULL, media_mimetype TEXT NOT NULL, raw_album_id INTEGER NOT NULL, author_id TEXT NOT NULL, thumbnail_url TEXT NOT NULL, tiny_thumbnail_url TEXT NOT NULL, media_url TEXT NOT NULL, dirty INTEGER NOT NULL, tiny_dirty INTEGER NOT NULL, created_time_stamp LONG, modified_time_stamp LONG, comments_count INTEGER, width INTEGER, height INTEGER, media_name TEXT, thumbnail_data TEXT, tiny_thumbnail_data TEXT, album_index INTEGER, can_like INTEGER DEFAULT 1, can_comment INTEGER DEFAULT 1, ph_data1 TEXT, ph_data2 TEXT, ph_data3 TEXT, ph_data4 TEXT, ph_data5 TEXT, ph_data6 TEXT, ph_data7 TEXT, ph_data8 TEXT, ph_data9 TEXT, ph_data10 TEXT, CONSTRAINT consraint_id UNIQUE (account, source, media_id, raw_album_id));");
    }

    private void createStreamItemsTable(SQLiteDatabase db) {
        LogUtils.w(TAG, "createStreamItemsTable");
        db.execSQL("CREATE TABLE stream_items (_id INTEGER PRIMARY KEY, source INTEGER NOT NULL, account TEXT NOT NULL, streamitem_id TEXT NOT NULL, streamitem_category TEXT NOT NULL, author_id TEXT NOT NULL, timestamp LONG NOT NULL, message TEXT, si_data1 TEXT, si_data2 TEXT, si_data3 TEXT, si_data4 TEXT, si_data5 TEXT, si_data6 TEXT, si_data7 TEXT, si_data8 TEXT, si_data9 TEXT, si_data10 TEXT, CONSTRAINT consraint_id UNIQUE (account, source, streamitem_id, author_id));");
    }

    private void createStreamItemDataTable(SQLiteDatabase db) {
        LogUtils.w(TAG, "createStreamItemDataTable");
        // Unlike most tables here, this one has no UNIQUE constraint, so repeated inserts for the
        // same raw_streamitem_id and data_type create separate rows.
        db.execSQL("CREATE TABLE stream_item_data (_id INTEGER PRIMARY KEY, raw_streamitem_id INTEGER NOT NULL, data_type TEXT NOT NULL, dirty INTEGER NOT NULL, sid_data1 TEXT, sid_data2 TEXT, sid_data3 TEXT, sid_data4 TEXT, sid_data5 TEXT, sid_data6 TEXT, sid_data7 TEXT, sid_data8 TEXT, sid_data9 TEXT, sid_data10 TEXT);");
    }

    private void createUsersTable(SQLiteDatabase db) {
        LogUtils.w(TAG, "createUsersTable");
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY, source INTEGER NOT NULL, account TEXT NOT NULL, user_id TEXT NOT NULL, user_name TEXT NOT NULL, relation TEXT NOT NULL, gender TEXT NOT NULL, birthday TEXT, current_loc TEXT, us_data1 TEXT, us_data2 TEXT, us_data3 TEXT, us_data4 TEXT, us_data5 TEXT, us_data6 TEXT, us_data7 TEXT, us_data8 TEXT, us_data9 TEXT, us_data10 TEXT, us_data11 TEXT, us_data12 TEXT, us_data13 TEXT, us_data14 TEXT, us_data15 TEXT, CONSTRAINT consraint_id UNIQUE (account, source, user_id));");
    }

    private void createUserDataTable(SQLiteDatabase db) {
        LogUtils.w(TAG, "createUserDataTable");
        // At most one row per raw_user_id and data_type is allowed.
        db.execSQL("CREATE TABLE user_data (_id INTEGER PRIMARY KEY, raw_user_id INTEGER NOT NULL, data_type TEXT NOT NULL, dirty INTEGER NOT NULL, usd_data1 TEXT, usd_data2 TEXT, usd_data3 TEXT, usd_data4 TEXT, usd_data5 TEXT, CONSTRAINT consraint_id UNIQUE (raw_user_id, data_type));");
    }

    private void createCommentsTable(SQLiteDatabase db) {
        LogUtils.w(TAG, "createCommentsTable");
        db.execSQL("CREATE TABLE comments (_id INTEGER PRIMARY KEY, source INTEGER NOT NULL, account TEXT NOT NULL, comment_id TEXT NOT NULL, author_id TEXT NOT NULL, parent_object_type TEXT NOT NULL, parent_object_id TEXT NOT NULL, message TEXT NOT NULL, timestamp LONG NOT NULL, can_like INTEGER DEFAULT 1, cm_data1 TEXT, cm_data2 TEXT, cm_data3 TEXT, cm_data4 TEXT, cm_data5 TEXT, CONSTRAINT consraint_id UNIQUE (account, source, comment_id));");
    }

    private void createLocationsTable(SQLiteDatabase db) {
        LogUtils.w(TAG, "createLocationsTable");
        // Latitude and longitude are stored as TEXT, so callers convert them to numbers
        // themselves, and they compare and sort as strings.
        db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY, source INTEGER NOT NULL, account TEXT NOT NULL, location_id TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, location_category TEXT, location_name TEXT, country TEXT, zip_code TEXT, city TEXT, street TEXT, CONSTRAINT consraint_id UNIQUE (account, source, location_id));");
    }

    private void createEventsTable(SQLiteDatabase db) {
        LogUtils.w(TAG, "createEventsTable");
        // Uniqueness here leaves out account, so the same event_id from one source clashes even
        // when two different accounts fetch it.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, source INTEGER NOT NULL, account TEXT NOT NULL, event_id TEXT NOT NULL, event_name TEXT NOT NULL, creator_id TEXT, attend_status TEXT, start_time LONG, end_time LONG, location_name TEXT, CONSTRAINT consraint_id UNIQUE (source, event_id));");
    }

    private void createFriendGroupsTable(SQLiteDatabase db) {
        LogUtils.w(TAG, "createFriendGroupsTable");
        db.execSQL("CREATE TABLE friend_groups (_id INTEGER PRIMARY KEY, source INTEGER NOT NULL, account TEXT NOT NULL, group_id TEXT NOT NULL, group_name TEXT NOT NULL, member_ids TEXT, CONSTRAINT consraint_id UNIQUE (account, source, group_id));");
    }

    private void createCheckinsTable(SQLiteDatabase db) {
        LogUtils.w(TAG, "createCheckinsTable");
        db.execSQL("CREATE TABLE checkins (_id INTEGER PRIMARY KEY, source INTEGER NOT NULL, account TEXT NOT NULL, checkin_id TEXT NOT NULL, author_id TEXT NOT NULL, created_time LONG, page_id TEXT, ci_data1 TEXT, ci_data2 TEXT, ci_data3 TEXT, ci_data4 TEXT, ci_data5 TEXT, CONSTRAINT consraint_id UNIQUE (account, source, checkin_id));");
    }

    private void createPagesTable(SQLiteDatabase db) {
        LogUtils.w(TAG, "createPagesTable");
        // Apart from the source, account, page_id and page_name fields, every column may be null.
        db.execSQL("CREATE TABLE pages (_id INTEGER PRIMARY KEY, source INTEGER NOT NULL, account TEXT NOT NULL, page_id TEXT NOT NULL, page_name TEXT NOT NULL, location_id TEXT, fans_count INTEGER, checkins_count INTEGER, about TEXT, budgets TEXT, categories TEXT, cover_thumbnail_url TEXT, cover_url TEXT, description TEXT, features TEXT, general_info TEXT, opening_hours TEXT, page_url TEXT, phone TEXT, type TEXT, website TEXT, specialties TEXT, services TEXT, payment_options TEXT, culinary_team TEXT, fodd_styles TEXT, general_manager TEXT, price_range TEXT, CONSTRAINT consraint_id UNIQUE (account, source, page_id));");
    }

    private void createAccountsTable(SQLiteDatabase db) {
        LogUtils.w(TAG, "createAccountsTable");
        // The key is account_type, user_name and user_id, so a user keeps one row per account
        // type. user_secret and user_token may be null.
        db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, account_type TEXT NOT NULL, user_name TEXT NOT NULL, user_id TEXT NOT NULL, user_secret TEXT, user_token TEXT, CONSTRAINT consraint_id UNIQUE (account_type, user_name, user_id));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.w(TAG, "Upgrading database from version " + oldVersion + " to " +
                newVersion + ", which will destroy all old data");
        reCreateDB(db);
    }

    /**
     * Without this override SQLiteOpenHelper throws on a lower stored version. Here a downgrade
     * discards the data the same way an upgrade does.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        reCreateDB(db);
    }

    private void reCreateDB(SQLiteDatabase db) {
        // IF EXISTS lets each drop succeed when a table is missing. Because onCreate uses plain
        // CREATE TABLE, any table it creates that is not dropped here would make the rebuild fail
        // with a table-already-exists error.
        db.execSQL("DROP TABLE IF EXISTS albums");
        db.execSQL("DROP TABLE IF EXISTS media");
        db.execSQL("DROP TABLE IF EXISTS stream_items");
        db.execSQL("DROP TABLE IF EXISTS stream_item_data");
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS user_data");
        db.execSQL("DROP TABLE IF EXISTS comments");
        db.execSQL("DROP TABLE IF EXISTS locations");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS friend_groups");
        db.execSQL("DROP TABLE IF EXISTS checkins");
        db.execSQL("DROP TABLE IF EXISTS pages");
        db.execSQL("DROP TABLE IF EXISTS accounts");
        // SQLiteOpenHelper runs onUpgrade and onDowngrade inside a transaction, so a failure in
        // these statements also rolls back the drops.
        onCreate(db);
    }

}
