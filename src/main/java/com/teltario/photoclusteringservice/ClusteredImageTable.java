package com.teltario.photoclusteringservice;

import android.database.sqlite.SQLiteDatabase;

/**
 * Database definition of the clusteredimage table: one row per clustered image (its MediaStore
 * id) pointing at its photo event.
 */
public class ClusteredImageTable {

    private static final String DATABASE_CREATE =
            "create table clusteredimage(_id integer primary key, event_id integer not null);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("create table if not exists clusteredimage(_id integer primary key, event_id integer not null);");
    }
}
