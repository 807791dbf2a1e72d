/*
 * Wraps the scene SQLite table and names its URI, columns and projections. query and rawQuery copy
 * the requested projection, swap any plain _scene_type column for a CASE expression that maps
 * stored types 2 and 8 to SceneTag.getMergeSceneType of them, and turn on DISTINCT when a scene
 * type column comes before any explicit distinct. rawQuery also left-joins scene_type_table to add
 * each type's name, and insertIgnoreConflict and update use SQLite's IGNORE conflict handling.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class SceneTable {
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.teltario.gallery.stamp.provider/scene");
    public static final String SCENE_TABLE_NAME  = "scene";
    public static final String SCENE_TYPE = "_scene_type";
    public static final String APPLY     = "_apply";
    public static final String SEND_GA   = "_send_ga";
    public static final String COUNT     = "_group_count";

    /**
     * Expression that changes SCENE_TYPE to MERGE_SCENE_TYPE
     */
    private static final String MERGE_SCENE_TYPE_EXPRESSION = "(CASE WHEN " + SCENE_TYPE + "=2 THEN "
            + SceneTag.getMergeSceneType(2) + " WHEN " + SCENE_TYPE + "=8 THEN " + SceneTag.getMergeSceneType(8)
            + " ELSE " + SCENE_TYPE + " END)";
    /**
     * Keeps the merged value under its own name, _merge_scene_type, for PROJECTION_WITH_COUNT.
     */
    private static final String MERGE_SCENE_TYPE_AS_ALIAS = MERGE_SCENE_TYPE_EXPRESSION + " AS _merge_scene_type";
    /**
     * Reuses the _scene_type name, so a reader asking for SCENE_TYPE by column name gets the
     * merged value; a stored 8 reads back as SceneTag.getMergeSceneType(8), while a stored 5 stays
     * 5.
     */
    private static final String MERGE_SCENE_TYPE_AS_ORIGINAL = MERGE_SCENE_TYPE_EXPRESSION + " AS " + SCENE_TYPE;

    public static final String [] PROJECTION = new String [] {
            "_id",
            "media_type",
            "title",
            "mime_type",
            "latitude",
            "longitude",
            "datetaken",
            "date_added",
            "date_modified",
            "_data",
            "bucket_id",
            "_size",
            "bucket_display_name",
            "description",
            "orientation",
            "width",
            "height",
            "duration",
            "resolution",
            "_display_name",
            SCENE_TYPE,
            APPLY,
            SEND_GA,
    };

    /**
     * Passed to query, the _merge_scene_type alias contains the text _scene_type, so addDistinct
     * turns DISTINCT on, while the plain-column rewrite leaves it alone because no entry equals
     * SCENE_TYPE exactly.
     */
    public static final String [] PROJECTION_WITH_COUNT = new String [] {
            "_id",
            "media_type",
            "title",
            "mime_type",
            "latitude",
            "longitude",
            "datetaken",
            "date_added",
            "date_modified",
            "_data",
            "bucket_id",
            "_size",
            "bucket_display_name",
            "description",
            "orientation",
            "width",
            "height",
            "duration",
            "resolution",
            "_display_name",
            MERGE_SCENE_TYPE_AS_ALIAS,
            APPLY,
            SEND_GA,
            "count(*) as " + COUNT,
    };

    /**
     * Passed to query this gives no DISTINCT, since its only entry does not contain _scene_type.
     */
    public static final String [] PROJECTION_ID_ONLY = new String [] {
            "_id",
    };

    public static final String [] PROJECTION_JOIN = new String [] {
            "_id",
            "_data",
            SCENE_TYPE,
            "orientation",
    };

    private final SQLiteDatabase mDb;

    public SceneTable(SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * A null projection becomes a copy of PROJECTION before the rewrite, so addDistinct never sees
     * null here; with PROJECTION the scan reaches _scene_type with no distinct entry before it, so
     * rows are de-duplicated.
     */
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        projection = newProjectionWithMergeSceneType(projection);
        return mDb.query(
                addDistinct(projection), // distinct
                SCENE_TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null, // groupBy
                null, // having
                sortOrder,
                null); //limit
    }

    /**
     * Builds select columns,scene_type_table.name from scene left join scene_type_table on
     * scene._scene_type = scene_type_table.type, then the where and order by parts; the selection
     * is inlined with no bind arguments, so it must be complete SQL text, and an empty selection
     * or sort order is left out.
     */
    public Cursor rawQuery(String[] projection, String selection, String sortOrder) {
        projection = newProjectionWithMergeSceneType(projection);
        if (addDistinct(projection)) {
            // DISTINCT is written into the first column of the copy, so the caller's array is not
            // changed.
            projection[0] = "Distinct " + projection[0];
        }
        String projectionString = TextUtils.join(",", projection) + ",scene_type_table." + "name";
        if (!TextUtils.isEmpty(selection)) {
            selection = "where " + selection;
        } else {
            selection = "";
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            sortOrder = "order by " + sortOrder;
        } else {
            sortOrder = "";
        }
        String sqlFormat = "select %s from %s left join %s on %s = %s %s %s";
        String sql = String.format(sqlFormat, projectionString, SCENE_TABLE_NAME, "scene_type_table",
                SCENE_TABLE_NAME + "." + SCENE_TYPE, "scene_type_table" + "." + "type",
                selection, sortOrder);
        return mDb.rawQuery(sql, null);
    }

    /**
     * With CONFLICT_IGNORE a row that breaks a constraint is skipped instead of raising an error.
     */
    public long insertIgnoreConflict(ContentValues values) {
        return mDb.insertWithOnConflict(SCENE_TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public int delete(String selection, String[] selectionArgs) {
        return mDb.delete(SCENE_TABLE_NAME, selection, selectionArgs);
    }

    /**
     * CONFLICT_IGNORE skips rows whose new values break a constraint, so the returned count can be
     * lower than the number of rows the selection matched.
     */
    public int update(ContentValues values, String selection, String[] selectionArgs) {
        return mDb.updateWithOnConflict(SCENE_TABLE_NAME, values, selection, selectionArgs,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * copy a projection and change SCENE_TYPE to MERGE_SCENE_TYPE
     *
     * @param projection target projection
     * @return a new projection
     */
    private static String[] newProjectionWithMergeSceneType(String[] projection) {
        String[] copy;
        if(projection == null) {
            copy = PROJECTION.clone();
        } else {
            copy = projection.clone();
        }
        // Only entries exactly equal to SCENE_TYPE are replaced; an expression that merely
        // mentions the column is left as is.
        for(int i=0; i<copy.length; i++) {
            if (SCENE_TYPE.equals(copy[i])) {
                copy[i] = MERGE_SCENE_TYPE_AS_ORIGINAL;
            }
        }
        return copy;
    }

    /**
     * Scans in order and stops at the first entry that either contains distinct in any case,
     * giving false because DISTINCT is already present, or contains _scene_type, giving true; a
     * projection with neither, such as PROJECTION_ID_ONLY, gives false.
     */
    private static boolean addDistinct(String[] projection) {
        for(String one : projection) {
            if(one.toLowerCase().contains("distinct")) {
                return false;
            }
            if(one.contains(SCENE_TYPE)) {
                return true;
            }
        }
        return false;
    }
}
