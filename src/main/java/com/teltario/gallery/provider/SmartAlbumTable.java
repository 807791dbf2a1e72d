/*
 * Defines the SUCH_SMART_TABLE schema, its provider URIs and a set of column projections, and
 * wraps a SQLiteDatabase with thin query, insert, delete and update calls bound to that table.
 * Callers use the constants to build provider queries. An instance is built around an open
 * database and holds nothing but that handle, forwarding each call straight to it. TABLE_CREATE
 * and the projections index ATTR_FEATURE and ATTR_EMOTION by position, so the order of those
 * arrays fixes both the column names and their SQL types.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class SmartAlbumTable implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/SUCH_SMART_TABLE");
    public static final Uri CONTENT_URI_NESTED_QUERY = Uri.parse("content://com.teltario.gallery.stamp.provider/SMART_NESTED_TABLE");
    public static final Uri CONTENT_URI_JOIN_QUERY = Uri.parse("content://com.teltario.gallery.stamp.provider/SMART_JOIN_TABLE");
    /**
     * Positions matter: TABLE_CREATE gives indexes 0, 1, 2 and 7 INTEGER type and the rest REAL,
     * so inserting or reordering entries changes which column gets which type.
     */
    public static final String[] ATTR_FEATURE = {
        "attribute_age",
        "attribute_gender",
        "attribute_attractive",
        "attribute_eyeglasses",
        "attribute_sunglasses",
        "attribute_smile",
        "attribute_mask",
        "attribute_skin_color",
        "attribute_eye_open",
        "attribute_mouth_open",
        "attribute_beard",
    };
    public static final String[] ATTR_EMOTION = {
        "emotion_type",
        "emotion_score",
    };
    /**
     * Covers the image_id, feature_label and extracted_id columns; its create clause is appended
     * as the last item inside TABLE_CREATE's column list.
     */
    public static final SqlUniqueConstraint sUniqueConstraint = new SqlUniqueConstraint(
            "image_id",
            "feature_label",
            "extracted_id"
    );
    /**
     * Built by concatenation, so each column piece ends with a comma; face_quality's piece has
     * none, and the separate "," that follows it joins on the constraint clause.
     */
    public static final String TABLE_CREATE =
        "CREATE TABLE SUCH_SMART_TABLE" + "(" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "image_id" + " INTEGER," +
                "image_file_path" + " TEXT," +
                "title" + " TEXT," +
                "datetaken" + " INTEGER," +
                "extracted_id" + " INTEGER," +
                "face_name" + " TEXT," +
                "face_rect" + " TEXT," +
                ATTR_FEATURE[0] + " " + "INTEGER" + "," +
                ATTR_FEATURE[1] + " " + "INTEGER" + "," +
                ATTR_FEATURE[2] + " " + "INTEGER" + "," +
                ATTR_FEATURE[3] + " " + "REAL" + "," +
                ATTR_FEATURE[4] + " " + "REAL" + "," +
                ATTR_FEATURE[5] + " " + "REAL" + "," +
                ATTR_FEATURE[6] + " " + "REAL" + "," +
                ATTR_FEATURE[7] + " " + "INTEGER" + "," +
                ATTR_FEATURE[8] + " " + "REAL" + "," +
                ATTR_FEATURE[9] + " " + "REAL" + "," +
                ATTR_FEATURE[10] + " " + "REAL" + "," +
                ATTR_EMOTION[0] + " " + "INTEGER" + "," +
                ATTR_EMOTION[1] + " " + "REAL" + "," +
                "feature_label" + " " + "INTEGER" + "," +
                "cover" + " " + "INTEGER" + "," +
                "face_quality" + " " + "REAL" + // quality
                "," + sUniqueConstraint.mCreateClause +
         ");";

    /**
     * Lists the columns from _ID through feature_label in table order; cover and face_quality are
     * not included.
     */
    public static final String[] FULL_PROJECTION = {
        _ID,
        "image_id",
        "image_file_path",
        "title",
        "datetaken",
        "extracted_id",
        "face_name",
        "face_rect",
        ATTR_FEATURE[0],
        ATTR_FEATURE[1],
        ATTR_FEATURE[2],
        ATTR_FEATURE[3],
        ATTR_FEATURE[4],
        ATTR_FEATURE[5],
        ATTR_FEATURE[6],
        ATTR_FEATURE[7],
        ATTR_FEATURE[8],
        ATTR_FEATURE[9],
        ATTR_FEATURE[10],
        ATTR_EMOTION[0],
        ATTR_EMOTION[1],
        "feature_label",
        };
    public static final String[] PROJECTION_ID_ONLY = {
        "image_id",
        "extracted_id",
        "emotion_score",
        "feature_label",
        };
    /**
     * Returns a single row whose first column is the number of rows matching the selection.
     */
    public static final String[] PROJECTION_COUNT = {
        "count(" + _ID + ")",
        };
    /**
     * count(feature_label) skips rows where the label is NULL, while the bare _ID and image_id
     * columns take their values from one row of each aggregated set.
     */
    public static final String[] PROJECTION_LABEL_COUNT = {
        _ID,
        "image_id",
        "feature_label",
        "count(" + "feature_label" + ")",
        };
    /**
     * The same columns as FULL_PROJECTION, minus ATTR_FEATURE indexes 0, 1 and 7.
     */
    public static final String[] FEATURED_PROJECTION = {
        _ID,
        "image_id",
        "image_file_path",
        "title",
        "datetaken",
        "extracted_id",
        "face_name",
        "face_rect",
        ATTR_FEATURE[2],
        ATTR_FEATURE[3],
        ATTR_FEATURE[4],
        ATTR_FEATURE[5],
        ATTR_FEATURE[6],
        ATTR_FEATURE[8],
        ATTR_FEATURE[9],
        ATTR_FEATURE[10],
        ATTR_EMOTION[0],
        ATTR_EMOTION[1],
        "feature_label"
        };
    /**
     * present_label is not a column that TABLE_CREATE defines, so this projection and
     * PERSON_PROJECTION only resolve against a query source that supplies it.
     */
    public static final String[] TWO_SHOT_PROJECTION = {
        "COUNT(" + "image_id" + ")",
        "image_id",
        "image_file_path",
        "title",
        "datetaken",
        "feature_label",
        "present_label"};
    public static final String[] PERSON_PROJECTION = {
        "image_id",
        "image_file_path",
        "title",
        "datetaken",
        "feature_label",
        "present_label"};

    private final SQLiteDatabase mDb;

    public SmartAlbumTable(SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String orderBy) {
        return mDb.query("SUCH_SMART_TABLE", projection, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Takes the table name from the caller, so it can read any table in the same database, not
     * only SUCH_SMART_TABLE.
     */
    public Cursor query(String tableName, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        return mDb.query(tableName, projection, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * insertOrThrow raises SQLException when the row cannot be inserted, rather than returning -1.
     */
    public long insert(ContentValues values) {
        return mDb.insertOrThrow("SUCH_SMART_TABLE", null, values);
    }
    
    public int delete(String whereClause, String[] whereArgs) {
        return mDb.delete("SUCH_SMART_TABLE", whereClause, whereArgs);
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update("SUCH_SMART_TABLE", values, whereClause, whereArgs);
    }
}
