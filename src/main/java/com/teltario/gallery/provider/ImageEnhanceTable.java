/*
 * Declares the columns, content URI and projection of the image_enhancement table, and wraps a
 * SQLiteDatabase with query, insert, update and delete on that table. Insert and update use
 * CONFLICT_IGNORE, so a conflicting row is skipped instead of raising an error. Entry pairs a
 * LocalImage with the row-creation timestamp read from a cursor.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.teltario.gallery.data.LocalImage;

public class ImageEnhanceTable implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.stamp.provider" + "/image_enhancement");

    public static final String _DATA = "_data";

    public static final String _MEDIA_ID = "_media_id";

    public static final String DATETAKEN = "datetaken";

    public static final String DATE_MODIFIED = "date_modified";

    public static final String IMAGE_TYPE = "_image_type";

    /**
     * A bit flag tested with & in selections and combined with other type bits by OR.
     */
    public static final int IMAGE_TYPE_MOMENTS = 0x00000002;

    public static final String USER_ACTED_IMAGE_TYPE = "_user_acted_image_type";

    public static final String EXPOSURE_IMAGE_HISTOGRAM_BRIGHTNESS_RATIO = "_exposure_image_histogram_brightness_ratio";

    public static final String EXPOSURE_IMAGE_HISTOGRAM_MEDIUM_RATIO = "_exposure_image_histogram_medium_ratio";

    public static final String EXPOSURE_IMAGE_HISTOGRAM_DARK_RATIO = "_exposure_image_histogram_dark_ratio";

    public static final String EXPOSURE_IMAGE_HISTOGRAM_FACE_DARK_RATIO = "_exposure_image_histogram_face_dark_ratio";

    public static final String WIDE_ANGLE_SEGMENT_START = "_wide_angle_segment_start";

    public static final String WIDE_ANGLE_SEGMENT_END = "_wide_angle_segment_end";

    public static final String USER_ACTION = "_user_action";

    /**
     * Marks a row whose suggestion has not been answered; queries filter on it and resets write it
     * back.
     */
    public static final int USER_ACTION_NONE = -1;

    public static final String LAST_USER_ACTED_TIME = "_last_user_acted_time";

    public static final String ROW_CREATED_TIMESTAMP = "_row_created_timestamp";

    /**
     * The index comments give column positions, but the helper reads columns by name through
     * getColumnIndex.
     */
    public static final String[] PROJECTION = new String[]{
            _ID, // 0
            _DATA, // 1
            _MEDIA_ID, // 2
            DATETAKEN, // 3
            IMAGE_TYPE, // 4
            EXPOSURE_IMAGE_HISTOGRAM_BRIGHTNESS_RATIO, // 5
            EXPOSURE_IMAGE_HISTOGRAM_MEDIUM_RATIO, // 6
            EXPOSURE_IMAGE_HISTOGRAM_DARK_RATIO, // 7
            EXPOSURE_IMAGE_HISTOGRAM_FACE_DARK_RATIO, // 8
            WIDE_ANGLE_SEGMENT_START, // 9
            WIDE_ANGLE_SEGMENT_END, // 10
            USER_ACTION, // 11
            USER_ACTED_IMAGE_TYPE, // 12
            LAST_USER_ACTED_TIME, // 13
            ROW_CREATED_TIMESTAMP // 14
    };

    private final SQLiteDatabase mDb;

    public ImageEnhanceTable(SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor query(String[] projection, String select, String[] selectArg, String order) {
        return mDb.query("image_enhancement", projection, select, selectArg, null, null, order);
    }

    public long insert(ContentValues value) {
        // Returns the new row id, or -1 when a constraint conflict causes the insert to be
        // ignored.
        return mDb.insertWithOnConflict("image_enhancement", null, value, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public int delete(String select, String[] selectArg) {
        return mDb.delete("image_enhancement", select, selectArg);
    }

    public int update(ContentValues value, String select, String[] selectArg) {
        // On a conflict the row is left unchanged; the result counts the rows affected.
        return mDb.updateWithOnConflict("image_enhancement", value, select, selectArg, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public static class Entry {
        public final LocalImage mLocalImage;
        public final long mRowCreatedTimestamp;

        public Entry(LocalImage localImage, Cursor cursor) {
            mLocalImage = localImage;
            // A null cursor gives 0; otherwise the value comes from the cursor's current row,
            // which must be positioned.
            mRowCreatedTimestamp = (null == cursor) ? 0 : cursor.getLong(cursor.getColumnIndex(ImageEnhanceTable.ROW_CREATED_TIMESTAMP));
        }
    }
}
