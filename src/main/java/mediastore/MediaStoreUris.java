/*
 * Maps between a video's MediaStore row id and its file path, in both directions, through the
 * external video table; each method runs one single-column query, reads only the first matching
 * row and returns null when there is none.
 */
package mediastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Looks up a video's file path by its media id, and a file's media Uri by its path.
 */
public class MediaStoreUris {
    private static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    public static String findData(ContentResolver resolver, long id) {
        // The cursor is closed on exit; a null cursor from the resolver skips the close and falls
        // through to the null return.
        try (Cursor c = resolver.query(VIDEO_URI, new String[]{MediaStore.MediaColumns.DATA},
                MediaStore.MediaColumns._ID + "=?", new String[]{String.valueOf(id)}, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        }
        return null;
    }

    public static Uri queryUri(ContentResolver resolver, String path) {
        try (Cursor c = resolver.query(VIDEO_URI, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            if (c != null && c.moveToFirst()) {
                return ContentUris.withAppendedId(VIDEO_URI, c.getLong(0));
            }
        }
        return null;
    }
}
