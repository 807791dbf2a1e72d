/*
 * Binds the hidden_file table to BasicTable, which supplies its insert, bulk insert, delete,
 * update and query methods, and publishes its content URI and column list.
 */
package com.teltario.gallery.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class HiddenFileTable extends BasicTable {
    private static final String TABLE_NAME = "hidden_file";
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider/" + TABLE_NAME);

    /**
     * Lists columns shared by all media first, then image-only width and height, video-only
     * duration and resolution, and finally display name and volume name. Cursor column indexes
     * follow this order.
     */
    public static final String[] PROJECTION = {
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
            
            // image columns
            "width",
            "height",
            
            // video columns
            "duration",
            "resolution",
            
            // extra information
            "_display_name",
            "volume_name"
    };

    
    public HiddenFileTable(SQLiteDatabase db) {
        super(db, TABLE_NAME);
    }
}
