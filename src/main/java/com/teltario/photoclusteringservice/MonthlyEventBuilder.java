package com.teltario.photoclusteringservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.teltario.gallery.common.Utils;

/**
 * Builds the monthly album (moment type 2) of one month from the photo rows stored for it: the
 * moment photos first, best mean score first, at most maxCount of them.
 */
public class MonthlyEventBuilder {
    private static final String TAG = "MonthlyEventBuilder";

    private final Context mContext;
    private final long mStart;
    private final long mEnd;
    private final int mMaxCount;

    public MonthlyEventBuilder(Context context, long start, long end, int maxCount) {
        mContext = context;
        mStart = start;
        mEnd = end;
        mMaxCount = maxCount;
    }

    /**
     * The album of the month, or null when the month has no stored photo.
     */
    public PhotoEvent build() {
        PhotoEvent event = null;
        Cursor c = mContext.getContentResolver().query(PhotoEventContentProvider.PHOTO_URI, null,
                "create_when BETWEEN ? AND ?",
                new String[]{String.valueOf(mStart), String.valueOf(mEnd)},
                "is_moment DESC, mean_score DESC, create_when DESC");
        try {
            int count = 0;
            while (c != null && c.moveToNext() && count < mMaxCount) {
                if (event == null) {
                    event = new PhotoEvent(-1);
                    event.setMomentType(2);
                    event.setState(PhotoEvent.EVENT_STATE.CONCRETE);
                }
                event.addImage(new Image(c.getInt(c.getColumnIndex("image_id")),
                        c.getLong(c.getColumnIndex("create_when")),
                        c.getString(c.getColumnIndex("image_path")), 0, 0));
                count++;
            }
        } finally {
            Utils.closeSilently(c);
        }
        return event;
    }

    /**
     * Inserts the album's event row; its photos are the month's photos between its start and end.
     */
    public void save(PhotoEvent event) {
        ContentValues cv = event.toContentValues();
        Uri uri = mContext.getContentResolver().insert(PhotoEventContentProvider.EVENT_URI, cv);
        if (uri != null) {
            event.setIndex(Integer.valueOf(uri.getLastPathSegment()));
        }
        Log.d(TAG, "monthly album " + uri + ": " + event.getImageCount() + " photos");
    }
}
