/*
 * Creates a fixed set of SQLite tables and routes URIs onto them. The CREATE statements serve both
 * to build the tables and as the list of routable names: a URI's first path segment is a table
 * only when some statement starts with "CREATE TABLE IF NOT EXISTS " plus that segment plus "(".
 * JOINS maps extra path names to FROM clauses. query accepts either kind, while insert, update and
 * delete accept only plain tables. A null database or unroutable path yields null, -1 or 0 rather
 * than an exception.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The gallery.db tables of the face, scene, tag, location and survey work, served by
 * EPhotoStampProvider for the paths its own routes don't match. A path names its table; the
 * join paths name the joined tables that the table classes' projections expect.
 */
public class GalleryTables {

    /**
     * Shared media-style columns for scene, taggeditems, location, panorama_360 and hidden_file.
     * _id is a plain INTEGER here, so those tables may hold several rows per media id unless they
     * add their own constraint, as scene does with UNIQUE(_id, _scene_type).
     */
    private static final String MEDIA_COLUMNS = "_id INTEGER, media_type INTEGER, title TEXT, mime_type TEXT,"
            + " latitude DOUBLE, longitude DOUBLE, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
            + " _data TEXT, bucket_id INTEGER, _size INTEGER, bucket_display_name TEXT, description TEXT,"
            + " orientation INTEGER, width INTEGER, height INTEGER, duration INTEGER, resolution TEXT,"
            + " _display_name TEXT";

    /**
     * The first entry rewrites SmartAlbumTable's statement to "IF NOT EXISTS" so that create can
     * run on an existing database. A table is routable only if its statement puts "(" right after
     * the name, since table() matches on that exact prefix.
     */
    private static final String[] CREATE = new String[] {
            SmartAlbumTable.TABLE_CREATE.replaceFirst("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "),
            "CREATE TABLE IF NOT EXISTS SMART_FACE_TABLE(_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER,"
                    + " image_file_path TEXT, face_rect TEXT, emotion_type INTEGER, emotion_score REAL,"
                    + " cover INTEGER, face_quality REAL, title TEXT, datetaken INTEGER)",
            "CREATE TABLE IF NOT EXISTS SMART_FEATURE_TABLE(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " extracted_id INTEGER UNIQUE, feature BLOB)",
            "CREATE TABLE IF NOT EXISTS SUCH_SMART_TABLE_GROUP(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " label_list TEXT, group_name TEXT)",
            "CREATE TABLE IF NOT EXISTS SMART_LABEL_TABLE(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " original_label INTEGER UNIQUE, present_label INTEGER, label_name TEXT, name_time_stamp INTEGER)",
            "CREATE TABLE IF NOT EXISTS scene(" + MEDIA_COLUMNS + ", _scene_type INTEGER, _apply INTEGER DEFAULT 0,"
                    + " _send_ga INTEGER DEFAULT 0, UNIQUE(_id, _scene_type))",
            "CREATE TABLE IF NOT EXISTS scene_type_table(type INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE IF NOT EXISTS TAGS(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type INTEGER,"
                    + " created_at INTEGER, last_used_date INTEGER, used_count INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS taggeditems(" + MEDIA_COLUMNS.replaceFirst("_id INTEGER", "_id INTEGER PRIMARY KEY AUTOINCREMENT, _media_store_id INTEGER")
                    + ", _tag_id INTEGER, _tag_name TEXT, _tag_type INTEGER)",
            "CREATE TABLE IF NOT EXISTS location(" + MEDIA_COLUMNS + ", _group_type INTEGER, _group_name TEXT,"
                    + " _group_address TEXT)",
            "CREATE TABLE IF NOT EXISTS panorama_360(" + MEDIA_COLUMNS + ", _panorama_type INTEGER)",
            // HiddenFileSyncJob inserts its rows without _id and deletes them by _id: the table keys its own rows.
            "CREATE TABLE IF NOT EXISTS hidden_file(" + MEDIA_COLUMNS.replaceFirst("_id INTEGER", "_id INTEGER PRIMARY KEY AUTOINCREMENT")
                    + ", volume_name TEXT)",
            "CREATE TABLE IF NOT EXISTS image_enhancement(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _media_id INTEGER, datetaken INTEGER, date_modified INTEGER, _image_type INTEGER,"
                    + " _user_acted_image_type INTEGER, _exposure_image_histogram_brightness_ratio REAL,"
                    + " _exposure_image_histogram_medium_ratio REAL, _exposure_image_histogram_dark_ratio REAL,"
                    + " _exposure_image_histogram_face_dark_ratio REAL, _wide_angle_segment_start INTEGER,"
                    + " _wide_angle_segment_end INTEGER, _user_action INTEGER, _last_user_acted_time INTEGER,"
                    + " _row_created_timestamp INTEGER)",
            "CREATE TABLE IF NOT EXISTS image_survey(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _media_id INTEGER, _scene INTEGER, _camera_apply INTEGER, datetaken INTEGER,"
                    + " _display_type INTEGER, _row_created_timestamp INTEGER, _timestamp INTEGER, _apply INTEGER,"
                    + " _color INTEGER, _saturation INTEGER, _contrast INTEGER, _sharpness INTEGER, _hue INTEGER)",
            "CREATE TABLE IF NOT EXISTS promote(_id INTEGER PRIMARY KEY AUTOINCREMENT, _represent_image_id INTEGER, _promotion_type INTEGER,"
                    + " _is_valid INTEGER, _create_time INTEGER)",
            "CREATE TABLE IF NOT EXISTS gallery_settings_table(setting_name TEXT PRIMARY KEY, setting_value TEXT)",
            "CREATE TABLE IF NOT EXISTS people_contact_mapping(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " present_label INTEGER UNIQUE, contact_id INTEGER, lookup_key TEXT)",
            "CREATE TABLE IF NOT EXISTS crop_info(_image_id INTEGER PRIMARY KEY)",
            "CREATE TABLE IF NOT EXISTS NIMA_TABLE(_id INTEGER PRIMARY KEY, _data TEXT, mean_score REAL,"
                    + " std_score REAL)",
    };

    /**
     * Path names mapped to FROM clauses. SMART_FACE_JOIN_FEATURE is a LEFT JOIN, so faces without
     * a feature row are kept with null feature columns. The other two joins are inner joins that
     * drop unmatched rows.
     */
    private static final Map<String, String> JOINS = new HashMap<String, String>();
    static {
        JOINS.put("SMART_FACE_JOIN_FEATURE",
                "SMART_FACE_TABLE LEFT JOIN SMART_FEATURE_TABLE ON SMART_FACE_TABLE._id = SMART_FEATURE_TABLE.extracted_id");
        JOINS.put("SMART_FACE_JOIN_TABLE",
                "SMART_FACE_TABLE JOIN SUCH_SMART_TABLE ON SMART_FACE_TABLE._id = SUCH_SMART_TABLE.extracted_id");
        JOINS.put("SMART_JOIN_TABLE",
                "SUCH_SMART_TABLE JOIN SMART_LABEL_TABLE ON SUCH_SMART_TABLE.feature_label = SMART_LABEL_TABLE.original_label");
        // A subquery that adds present_label from the label table and copies image_id as
        // column_for_grouping, so callers can group by that name.
        JOINS.put("SMART_NESTED_TABLE",
                "(SELECT SUCH_SMART_TABLE.*, SMART_LABEL_TABLE.present_label AS present_label,"
                + " SUCH_SMART_TABLE.image_id AS column_for_grouping FROM SUCH_SMART_TABLE JOIN SMART_LABEL_TABLE"
                + " ON SUCH_SMART_TABLE.feature_label = SMART_LABEL_TABLE.original_label)");
    }

    /**
     * Each statement runs with IF NOT EXISTS, so this can run on every open. An existing table is
     * left with its old columns.
     */
    public static void create(SQLiteDatabase db) {
        for (String sql : CREATE) {
            db.execSQL(sql);
        }
    }

    /**
     * A new TAGS table starts with the default tags (food, pet, travel, information) as its first
     * rows, ids 1 to 4, the suggested tags of the tag editor; stored by their English names, which
     * TagTypeTable.LocaleHelper shows in the user's language.
     */
    public static void createDefaultTags(SQLiteDatabase db, Context context) {
        // Seeds only an empty TAGS table, so once any tag row exists, later calls add nothing.
        if (DatabaseUtils.queryNumEntries(db, "TAGS") > 0) {
            return;
        }
        // All default rows share one timestamp for created_at and last_used_date.
        long now = System.currentTimeMillis();
        TagTypeTable.LocaleHelper.init(context);
        for (TagTypeTable.LocaleHelper.TranslatedTag tag : TagTypeTable.LocaleHelper.getTranslatedTagList()) {
            if (tag.getType() != TagTypeTable.Type.DEFAULT) {
                continue;
            }
            ContentValues values = new ContentValues();
            // The English name is stored whatever the device language, so stored names stay fixed
            // and translation happens only at display.
            values.put("name", tag.getTranslated(Locale.ENGLISH));
            values.put("type", TagTypeTable.Type.DEFAULT.toString());
            values.put("created_at", now);
            values.put("last_used_date", now);
            values.put("used_count", 0);
            // The returned row id is ignored; a failed insert gives -1 and the loop goes on.
            db.insert("TAGS", null, values);
        }
    }

    /**
     * The table of a plain path, null for a join path or an unknown one.
     */
    private static String table(Uri uri) {
        String path = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        // Join names are refused here, so insert, update and delete never target a join
        // expression.
        if (path == null || JOINS.containsKey(path)) {
            return null;
        }
        // The match is case-sensitive: "TAGS" is found but "tags" returns null.
        for (String sql : CREATE) {
            if (sql.startsWith("CREATE TABLE IF NOT EXISTS " + path + "(")) {
                return path;
            }
        }
        return null;
    }

    public static Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String where,
            String[] selectionArgs, String sortOrder) {
        // A null database or a URI with no path returns a null cursor.
        if (db == null || uri.getPathSegments().isEmpty()) {
            return null;
        }
        String path = uri.getPathSegments().get(0);
        // Join names are checked first; otherwise the segment must be a plain table.
        String tables = JOINS.containsKey(path) ? JOINS.get(path) : table(uri);
        if (tables == null) {
            return null;
        }
        // The selection goes in as the callers write it, unwrapped: the scene inference's "1 GROUP BY _id" needs that.
        return db.query(tables, projection, where, selectionArgs, null, null, sortOrder);
    }

    /**
     * CONFLICT_REPLACE deletes any row that clashes on a PRIMARY KEY or UNIQUE constraint before
     * inserting. For example, a scene row with an existing (_id, _scene_type) pair replaces the
     * old one. The result is the new row id, or -1 on failure or for an unroutable path.
     */
    public static long insert(SQLiteDatabase db, Uri uri, ContentValues values) {
        String table = db == null ? null : table(uri);
        if (table == null) {
            return -1;
        }
        return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Zero rows for a null database, a join name or an unknown path.
     */
    public static int update(SQLiteDatabase db, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        String table = db == null ? null : table(uri);
        return table == null ? 0 : db.update(table, values, where, selectionArgs);
    }

    public static int delete(SQLiteDatabase db, Uri uri, String where, String[] selectionArgs) {
        String table = db == null ? null : table(uri);
        // A null or empty selection becomes "1", which matches every row, so the whole table is
        // cleared and SQLiteDatabase reports the number of rows deleted.
        return table == null ? 0 : db.delete(table, TextUtils.isEmpty(where) ? "1" : where, selectionArgs);
    }
}
