/*
 * Defines the SQLite table that stores per-image moment data: flag, priority, scores, hash and
 * remark. onCreate runs the create statement. onUpgrade drops and recreates the table only when
 * the old schema version is below 6, so stored rows are lost in that case, and later upgrades
 * leave the table untouched.
 */
package com.teltario.photoclusteringservice.scene;

import android.database.sqlite.SQLiteDatabase;

public class ImageMomentInfoTable {

    /**
     * Database creation SQL statement
     */
    private static final String DATABASE_CREATE =
            "create table imagemomentinfo(image_id integer primary key, create_when integer, image_path TEXT, " +
                    "is_moment integer CHECK(is_moment IN (0,1)) not null," +
                    "priority integer default 0," +
                    "mean_score float default 0," +
                    "std_score float default 0," +
                    "phash TEXT," +
                    "remark TEXT" +
                    ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 6) {
            db.execSQL("DROP TABLE IF EXISTS " + "imagemomentinfo");
            onCreate(db);
        }
    }
}
