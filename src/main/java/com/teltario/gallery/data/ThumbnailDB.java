/*
 * Stores small bitmaps in a single SQLite table keyed by path and reads them back. insertBitmap
 * compresses a bitmap to PNG and writes it with the modification time and rotation, replacing any
 * earlier row for that path. getBitmap decodes the blob back into an AlbumPicker2.Icon carrying
 * the stored modification time. All callers share the one helper that GetDB creates, so they also
 * share one open database.
 */
package com.teltario.gallery.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teltario.gallery.app.AlbumPicker2;

import java.io.ByteArrayOutputStream;

/**
 * The album picker's small thumbnails, kept by file path with the file's modification time and
 * rotation, so the file-exists dialog need not decode a file twice.
 */
public class ThumbnailDB extends SQLiteOpenHelper {
    private static final String TAG = "ThumbnailDB";
    private static final String TABLE = "thumbnail";
    private static ThumbnailDB sInstance;

    public static synchronized ThumbnailDB GetDB(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, so the shared instance
            // does not hold on to an activity.
            sInstance = new ThumbnailDB(context.getApplicationContext());
        }
        return sInstance;
    }

    private ThumbnailDB(Context context) {
        super(context, "thumbnail.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (path TEXT PRIMARY KEY, last_modified INTEGER,"
                + " rot INTEGER, data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising the schema version drops every stored thumbnail; rows are not migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public AlbumPicker2.Icon getBitmap(String path) {
        Cursor c = getReadableDatabase().query(TABLE, new String[] {"last_modified", "data"},
                "path = ?", new String[] {path}, null, null, null);
        try {
            // No row for the path gives null, the same result as an undecodable blob below.
            if (!c.moveToFirst()) return null;
            byte[] data = c.getBlob(1);
            AlbumPicker2.Icon icon = new AlbumPicker2.Icon();
            // The stored time is returned with the bitmap; this method does not compare it with
            // the file on disk, and it does not read the rot column.
            icon.last_modified = c.getLong(0);
            icon.b = BitmapFactory.decodeByteArray(data, 0, data.length);
            // A blob that BitmapFactory cannot decode is treated as a missing entry.
            return icon.b == null ? null : icon;
        } finally {
            c.close();
        }
    }

    public void insertBitmap(String path, Bitmap bitmap, long lastModified, int rot) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("last_modified", lastModified);
        values.put("rot", rot);
        values.put("data", out.toByteArray());
        // Because path is the primary key, CONFLICT_REPLACE overwrites an existing row for the
        // same path. A failed insert returns -1 and is only logged.
        if (getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) < 0) {
            Log.w(TAG, "could not keep the thumbnail of " + path);
        }
    }
}
