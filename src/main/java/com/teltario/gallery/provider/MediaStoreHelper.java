/*
 * Wraps MediaStore access for the gallery: single-row lookups in the external Files table by _id
 * or _data path, cursor queries over external images, copying one row into a one-row MatrixCursor,
 * volume and content-URI resolution for file paths, and scan requests. Each lookup opens a cursor,
 * reads at most its first row and closes it in finally, and a miss comes back as null, false or
 * -1. Every scan entry point (the scanFile overloads, scanFileNow, scanFileAndWait and
 * scanFileAndRestoreDateModified) hands its path to the application's MediaScannerManager. That
 * manager runs one scan at a time over a shared queue and a lazily opened connection. scanFolder
 * uses that queue only above Q and otherwise scans a temporary file directly.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.SafUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreHelper {
    private static final String TAG = MediaStoreHelper.class.getSimpleName();
    /**
     * Files table of the external volume, which holds images, videos and other files in one table;
     * the lookups by id or path and deleteMntData all use it.
     */
    public static final Uri CONTENT_URI = MediaStore.Files.getContentUri("external");
    /**
     * Columns copied by both find overloads; getContentUriFromFilePath depends on MEDIA_TYPE and
     * _ID being among them. Image-only columns such as LATITUDE are read through the Files table
     * as well.
     */
    public static final String[] PROJECTION = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.LATITUDE,
            MediaStore.Images.ImageColumns.LONGITUDE,
            MediaStore.Files.FileColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DESCRIPTION,
            MediaStore.Files.FileColumns.ORIENTATION,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.RESOLUTION,
            MediaStore.Files.FileColumns.DISPLAY_NAME

    };

    /**
     * Minimal projections: contains only checks that a row exists, while findData and getMediaId
     * also need the path.
     */
    private static final String[] PROJECT_ID_ONLY = {MediaStore.Files.FileColumns._ID};
    private static final String[] PROJECT_ID_DATA = {MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA};

    /**
     * Put entry from the given cursor into the ContentValues
     *
     * @param cr
     * @param values
     */
    public static void cursorValuesToContentValues(Cursor cr, ContentValues values) {
        // Reads the cursor's current row, so the caller must have moved the cursor onto a row
        // first; each column is stored under its own name, with the Java type that matches its
        // SQLite storage type.
        String[] columns = cr.getColumnNames();
        for (int i = 0, count = columns.length; i < count; i++) {
            switch (cr.getType(i)) {
                // A NULL cell falls through to getString, which yields null, so the key is still
                // put with a null value rather than left out.
                case Cursor.FIELD_TYPE_NULL:
                case Cursor.FIELD_TYPE_STRING:
                    values.put(columns[i], cr.getString(i));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(columns[i], cr.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(columns[i], cr.getBlob(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(columns[i], cr.getDouble(i));
                    break;
            }
        }
    }

    /**
     * query media_id from media_database
     *
     * @param resolver
     * @param mediaId  "_id"
     */
    public static boolean contains(ContentResolver resolver, int mediaId) {
        Cursor cursor = null;
        try {
            // The id is concatenated into the selection, and the sort argument carries a trailing
            // limit 1, so the provider returns at most one row.
            cursor = resolver.query(CONTENT_URI,
                    PROJECT_ID_ONLY,
                    MediaStore.Files.FileColumns._ID + "=" + mediaId,
                    null,
                    MediaStore.Files.FileColumns._ID + " ASC limit 1"
            );
            // A null cursor and an empty result both give false.
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }

            return false;
        } finally {
            // Closing in finally covers both returns and any exception thrown by the query.
            Utils.closeSilently(cursor);
        }
    }

    /**
     * query media data by media_id from media_database
     *
     * @param resolver
     * @param mediaId  _id of table files
     */
    public static String findData(ContentResolver resolver, long mediaId) {
        Cursor cursor = null;
        try {
            // Same one-row query as contains but also fetches _data; the path of that row is
            // returned, or null when no row has this id.
            cursor = resolver.query(CONTENT_URI,
                    PROJECT_ID_DATA,
                    MediaStore.Files.FileColumns._ID + "=" + mediaId,
                    null,
                    MediaStore.Files.FileColumns._ID + " ASC limit 1"
            );
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                }
            }

            return null;
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * query media data by media_id from media_database
     *
     * @param resolver
     * @param mediaId  _id of table files
     */
    public static ContentValues find(ContentResolver resolver, long mediaId) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(CONTENT_URI,
                    PROJECTION,
                    MediaStore.Files.FileColumns._ID + "=" + mediaId,
                    null,
                    MediaStore.Files.FileColumns._ID + " ASC limit 1"
            );

            // The row-count check plus moveToFirst means a null or empty cursor returns null
            // instead of an empty ContentValues.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    cursorValuesToContentValues(cursor, values);
                    return values;
                }
            }

            return null;
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * query media data by media_file_path from media_database
     *
     * @param resolver
     * @param mediaDataPath
     */
    public static ContentValues find(ContentResolver resolver, String mediaDataPath) {
        Cursor cursor = null;
        try {
            // The path is bound as a selection argument and must equal _data exactly, including
            // case and any trailing slash; if several rows share it, the ascending sort makes the
            // lowest _id win.
            cursor = resolver.query(CONTENT_URI,
                    PROJECTION,
                    MediaStore.Files.FileColumns.DATA + "=?",
                    new String[]{mediaDataPath},
                    MediaStore.Files.FileColumns._ID + " ASC limit 1"
            );

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    cursorValuesToContentValues(cursor, values);
                    return values;
                }
            }

            return null;
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * query media_id by media_data_path from media_database
     *
     * @param resolver
     * @param mediaDataPath
     */
    public static long getMediaId(ContentResolver resolver, String mediaDataPath) {
        Cursor cursor = null;
        try {
            // Returns the _id of the row whose _data equals the path, or -1 when there is none;
            // ties go to the lowest _id.
            cursor = resolver.query(CONTENT_URI,
                    PROJECT_ID_DATA,
                    MediaStore.Files.FileColumns.DATA + "=?",
                    new String[]{mediaDataPath},
                    MediaStore.Files.FileColumns._ID + " ASC limit 1"
            );

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                }
            }

            return -1;
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * get id and path of all external images
     *
     * @param resolver
     */
    public static Cursor queryBasic(ContentResolver resolver) {
        String[] PROJECTION_ALBUM = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA
        };

        // The open cursor goes to the caller, who must close it. Ids are cast to text before
        // sorting, so they order as strings (10, 2, 9 rather than 2, 9, 10), and _data breaks
        // ties.
        return resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION_ALBUM,
                null,
                null,
                "cast (" + MediaStore.Images.ImageColumns._ID + " as TEXT) collate binary asc, "
                        + MediaStore.Images.ImageColumns.DATA + " collate binary asc");
    }

    /**
     * get one item of one burst and filter screenshot
     *
     * @param resolver
     */
    public static Cursor queryOneBurstNoScreenshot(ContentResolver resolver) {
        // min(_data) turns this into an aggregate query; in SQLite the bare _ID, TITLE and
        // DATE_TAKEN columns then come from the row that holds the smallest path in each group.
        String[] PROJECTION_ALBUM = {
                MediaStore.Images.ImageColumns._ID,
                "min(" + MediaStore.Images.ImageColumns.DATA + ")",
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATE_TAKEN

        };

        final String SCREEN_SHOT_DIR = "Screenshots";
        // The selection first drops every path under the Screenshots folder of primary external
        // storage, e.g. /storage/emulated/0/Screenshots/a.png when that is the storage path ('%%'
        // becomes '%' in String.format). It then closes the parenthesis the provider wraps around
        // a selection and appends a GROUP BY, whose own opening parenthesis is closed by the
        // provider's closing one.
        String str = "_data not like " + String.format("'%s/%s/%%'", Environment.getExternalStorageDirectory().getPath(), SCREEN_SHOT_DIR) +
                ") group by ( " + "case when " +
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " like 'P_%' " +
                "and _data like '%/DCIM/Camera/P\\_%\\_%/P\\_%\\_%\\_%\\.%' escape '\\' " +
                "then " + MediaStore.Images.ImageColumns.BUCKET_ID + " else " + MediaStore.Images.ImageColumns._ID + " end ";

        // An image qualifies for grouping when its bucket name is P or p followed by at least one
        // character and its path fits .../DCIM/Camera/P_01_02/P_01_02_03.jpg (underscores escaped
        // as literals). Such an image is grouped by bucket, so each such folder yields one row.
        // Every other image is grouped by its own _id and keeps a row of its own.
        return resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION_ALBUM,
                str,
                null,
                "cast (" + MediaStore.Images.ImageColumns._ID + " as TEXT) collate binary asc, "
                        + MediaStore.Images.ImageColumns.DATA + " collate binary asc");
    }

    /**
     * Copies the current row of mediaStoreCursor, which must already be positioned, into a new
     * one-row MatrixCursor. Each projection array must name exactly sixteen columns, in the order
     * of the values below, since addRow rejects a row whose length differs from the column count.
     */
    public static MatrixCursor createMediaStoreCursor(Cursor mediaStoreCursor, boolean isImage,
                                                      String[] IMAGE_BUCKET_PROJECTION, String[] VIDEO_BUCKET_PROJECTION) {
        MatrixCursor tmpCursor = null;
        if (isImage) {
            tmpCursor = new MatrixCursor(IMAGE_BUCKET_PROJECTION);
            tmpCursor.addRow(new Object[]{
                    mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media._ID)),
                    mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.TITLE)),
                    mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)),
                    mediaStoreCursor.getDouble(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.LATITUDE)),
                    mediaStoreCursor.getDouble(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE)),
                    mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)),
                    mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)),
                    mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)),
                    mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.DATA)),
                    mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION)),
                    mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)),
                    mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.SIZE)),
                    mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.WIDTH)),
                    mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)),
                    mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)),
                    mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION)),
            });
        } else {
            // Video rows put duration where image rows put orientation, and put resolution and
            // display name where image rows put width and height, so the two projections differ in
            // those slots.
            tmpCursor = new MatrixCursor(VIDEO_BUCKET_PROJECTION);
            tmpCursor.addRow(new Object[]{
                    mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media._ID)),
                    mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.TITLE)),
                    mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)),
                    mediaStoreCursor.getDouble(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.LATITUDE)),
                    mediaStoreCursor.getDouble(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.LONGITUDE)),
                    mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN)),
                    mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)),
                    mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)),
                    mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.DATA)),
                    mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.DURATION)),
                    mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID)),
                    mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.SIZE)),
                    mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION)),
                    mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)),
                    mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)),
                    mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Video.Media.DESCRIPTION))
            });
        }

        // Returns the cursor already on its single row, so callers can read it without moving
        // first.
        tmpCursor.moveToFirst();
        return tmpCursor;
    }

    /**
     * Same one-row copy as createMediaStoreCursor, but from a cursor whose columns are named by
     * literal strings; the id comes from _media_store_id rather than _id, and the sixteen values
     * keep the same order, so the same projection arrays fit.
     */
    public static MatrixCursor createTaggedMediaStoreCursor(Cursor indexCursor, boolean isImage,
                                                            String[] IMAGE_BUCKET_PROJECTION, String[] VIDEO_BUCKET_PROJECTION) {
        MatrixCursor tmpCursor = null;
        if (isImage) {
            tmpCursor = new MatrixCursor(IMAGE_BUCKET_PROJECTION);
            tmpCursor.addRow(new Object[]{
                    indexCursor.getInt(indexCursor.getColumnIndex("_media_store_id")),
                    indexCursor.getString(indexCursor.getColumnIndex("title")),
                    indexCursor.getString(indexCursor.getColumnIndex("mime_type")),
                    indexCursor.getDouble(indexCursor.getColumnIndex("latitude")),
                    indexCursor.getDouble(indexCursor.getColumnIndex("longitude")),
                    indexCursor.getLong(indexCursor.getColumnIndex("datetaken")),
                    indexCursor.getLong(indexCursor.getColumnIndex("date_added")),
                    indexCursor.getLong(indexCursor.getColumnIndex("date_modified")),
                    indexCursor.getString(indexCursor.getColumnIndex("_data")),
                    indexCursor.getInt(indexCursor.getColumnIndex("orientation")),
                    indexCursor.getInt(indexCursor.getColumnIndex("bucket_id")),
                    indexCursor.getLong(indexCursor.getColumnIndex("_size")),
                    indexCursor.getInt(indexCursor.getColumnIndex("width")),
                    indexCursor.getInt(indexCursor.getColumnIndex("height")),
                    indexCursor.getString(indexCursor.getColumnIndex("bucket_display_name")),
                    indexCursor.getString(indexCursor.getColumnIndex("description"))
            });
        } else {
            tmpCursor = new MatrixCursor(VIDEO_BUCKET_PROJECTION);
            tmpCursor.addRow(new Object[]{
                    indexCursor.getInt(indexCursor.getColumnIndex("_media_store_id")),
                    indexCursor.getString(indexCursor.getColumnIndex("title")),
                    indexCursor.getString(indexCursor.getColumnIndex("mime_type")),
                    indexCursor.getDouble(indexCursor.getColumnIndex("latitude")),
                    indexCursor.getDouble(indexCursor.getColumnIndex("longitude")),
                    indexCursor.getLong(indexCursor.getColumnIndex("datetaken")),
                    indexCursor.getLong(indexCursor.getColumnIndex("date_added")),
                    indexCursor.getLong(indexCursor.getColumnIndex("date_modified")),
                    indexCursor.getString(indexCursor.getColumnIndex("_data")),
                    indexCursor.getInt(indexCursor.getColumnIndex("duration")),
                    indexCursor.getInt(indexCursor.getColumnIndex("bucket_id")),
                    indexCursor.getLong(indexCursor.getColumnIndex("_size")),
                    indexCursor.getString(indexCursor.getColumnIndex("resolution")),
                    indexCursor.getString(indexCursor.getColumnIndex("_display_name")),
                    indexCursor.getString(indexCursor.getColumnIndex("bucket_display_name")),
                    indexCursor.getString(indexCursor.getColumnIndex("description"))
            });
        }
        // Positioned on its row, as in createMediaStoreCursor.
        tmpCursor.moveToFirst();
        return tmpCursor;
    }

    /**
     * Scans a temporary file created inside the folder, then removes both the file and its
     * MediaStore row; above Q the folder path itself is queued through scanFile instead.
     */
    public static void scanFolder(Context context, SafUtils.AccessResult result, String folderPath,
                                  MediaScannerConnection.OnScanCompletedListener listener) {
        if (isReplaceResolverOperationWithScanFile()) {
            scanFile(context, folderPath, null, listener);
            return;
        }
        try {
            String tmpFilePath;
            File tmpFile = null;
            Uri tmpFileDocUri = null;
            // With a granted SAF grant, the temporary document is created through
            // DocumentsContract under the tree URI, and its absolute path is derived back from the
            // new document id. Otherwise File.createTempFile writes it directly, with a generated
            // name that starts with scanFolder and ends in .tmp.
            if (EPhotoUtils.isUsingGrantedSaf(result)) {
                final String docIdFromAbsolutePath = SafUtils.getDocIdFromAbsolutePath(folderPath,
                        result.getAccessRequest().getStorageVolume());
                Uri uriTree = DocumentsContract.buildDocumentUriUsingTree(result.getTreeUri(),
                        docIdFromAbsolutePath);
                tmpFileDocUri = DocumentsContract.createDocument(context.getContentResolver(), uriTree, null, "scanFolder");
                tmpFilePath = SafUtils.getAbsolutePathFromDocId(DocumentsContract.getDocumentId(tmpFileDocUri));
            } else {
                tmpFile = File.createTempFile("scanFolder", null,
                        new File(folderPath));
                tmpFilePath = tmpFile.getAbsolutePath();
            }
            // Effectively-final copies for the callback; exactly one of tmpFileF and
            // tmpFileDocUriF is non-null, and that tells the callback which cleanup to run.
            final String tmpFilePathF = tmpFilePath;
            final File tmpFileF = tmpFile;
            final Uri tmpFileDocUriF = tmpFileDocUri;
            // Calls MediaScannerConnection directly rather than the queued MediaScannerManager, so
            // this scan is not ordered with other requests.
            MediaScannerConnection.scanFile(context, new String[]{tmpFilePathF}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // For a plain file, the scanned row is deleted through the URI the scanner
                    // returned before the file itself is deleted, and each step logs if it does
                    // not take effect.
                    if (tmpFileF != null) {
                        int deleted = context.getContentResolver().delete(uri, null, null);
                        if (deleted != 1) {
                            Log.w(TAG, "MediaStore record of tmp file can't be deleted:" +
                                    tmpFilePathF);
                        }
                        if (tmpFileF.exists()) {
                            if (!tmpFileF.delete()) {
                                Log.w(TAG, "tmp file entity can't be deleted:" +
                                        tmpFilePathF);
                            }
                        }
                    }

                    // The SAF cleanup deletes the document, and a missing document only prints a
                    // stack trace.
                    if (tmpFileDocUriF != null) {
                        try {
                            if (!DocumentsContract.deleteDocument(context.getContentResolver(), tmpFileDocUriF)) {
                                Log.w(TAG, "tmp file entity can't be deleted via SAF:" +
                                        tmpFileDocUriF);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // The caller's listener receives the temporary file's path and URI, after
                    // cleanup, not the folder's.
                    if (listener != null) {
                        listener.onScanCompleted(path, uri);
                    }
                }
            });
        } catch (IOException e) {
            // If the temporary file can't be created, nothing is scanned and the listener is never
            // called.
            e.printStackTrace();
        }
    }

    // Deletes MediaStore records of paths beginning with /mnt/ manually,
    // e.g. mnt/sdcard, mnt/extSdCard.
    public static void deleteMntData(ContentResolver resolver, String path) {
        // Paths outside /mnt/ are ignored. It removes the row for the path and every row whose
        // _data lies under it as a folder.
        if (path.startsWith("/mnt/")) {
            // remove MediaStore DB data
            String base = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            // Example: /mnt/sdcard/ is trimmed to /mnt/sdcard and matches that row or any _data
            // like /mnt/sdcard/%. LIKE wildcards in the base are escaped, so /mnt/ext_sd does not
            // also match /mnt/extXsd.
            int removed = resolver.delete(MediaStoreHelper.CONTENT_URI,
                    MediaStore.Files.FileColumns.DATA + "=? OR " +
                            MediaStore.Files.FileColumns.DATA + " like ? escape '\\'",
                    new String[]{base, escapeLike(base) + "/%"});
            // Zero deleted rows only prints a stack trace; the exception is built but never
            // thrown.
            if (removed == 0) {
                Throwable t = new RuntimeException(TAG + ": Workaround for mnt path (" + path +
                        "): delete MediaStore manually: unexpected deleted count:" + removed);
                t.printStackTrace();
            }
        }
    }

    private static String escapeLike(String s) {
        // Backslashes are escaped first so that the ones added for % and _ are not doubled; e.g.
        // a_b%c becomes a\_b\%c, for use with escape '\'.
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Maps a file path to a MediaStore volume name. From Android Q the volume is taken from
     * the /storage/ path ("emulated" maps to the primary external volume, other paths to the
     * internal volume); before Q the external volume is always used.
     */
    public static String getVolumeNameFromFilePath(String filePath) {
        // Before Q this default is returned unchanged, even for a null path.
        String volumeName = MediaStore.VOLUME_EXTERNAL;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (filePath == null) {
                return null;
            }

            // Case-insensitive match of the first segment after /storage/. For example,
            // /storage/1A2B-3C4D/DCIM/x.jpg gives 1a2b-3c4d after lowercasing,
            // /storage/emulated/0/x.jpg gives the primary external volume, and /sdcard/x.jpg falls
            // through to the internal volume.
            Pattern volumeNamePattern = Pattern.compile("(?i)^/storage/([^/]+)");
            Matcher matcher = volumeNamePattern.matcher(filePath);
            if (matcher.find()) {
                volumeName = matcher.group(1);
                if (volumeName.equals("emulated")) {
                    volumeName = MediaStore.VOLUME_EXTERNAL_PRIMARY;
                } else {
                    volumeName = volumeName.toLowerCase(Locale.US);
                }
            } else {
                volumeName = MediaStore.VOLUME_INTERNAL;
            }
        }

        return volumeName;
    }

    /**
     * Builds a per-item URI. The row is looked up by exact path, its MEDIA_TYPE picks the Images,
     * Video or Files collection on the path's volume, and its _id is appended, e.g. the images
     * collection of external_primary followed by /42. Returns null when no row has this path.
     */
    public static Uri getContentUriFromFilePath(ContentResolver resolver, String filepath) {
        ContentValues cv = find(resolver, filepath);
        if (cv == null) {
            return null;
        } else {
            String volumeName = getVolumeNameFromFilePath(filepath);
            int mediaType = cv.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE);
            Uri contentUri;
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                contentUri = MediaStore.Images.Media.getContentUri(volumeName);
            } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                contentUri = MediaStore.Video.Media.getContentUri(volumeName);
            } else {
                contentUri = MediaStore.Files.getContentUri(volumeName);
            }
            return ContentUris.withAppendedId(contentUri, cv.getAsLong(MediaStore.Files.FileColumns._ID));
        }
    }

    /**
     * Returns only the Files collection of the path's volume; no MediaStore lookup is made, so the
     * path need not be indexed.
     */
    public static Uri getFilesContentUriFromFilePath(String filepath) {
        String volumeName = getVolumeNameFromFilePath(filepath);
        return MediaStore.Files.getContentUri(volumeName);
    }

    /**
     * Returns the _id and media_type of the image or video with the highest _id, or null when
     * there is none.
     */
    public static ContentValues getLastMediaId(Context context) {
        Uri myContentUri = MediaStore.Files.getContentUri("external");
        String[] projects = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE};
        String mediaSelection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                " OR " +
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    myContentUri,
                    projects,
                    mediaSelection,
                    null,
                    MediaStore.Files.FileColumns._ID + " DESC limit 1");
            // moveToFirst fails on an empty cursor, so the null branch covers both a missing
            // cursor and no rows.
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                cursorValuesToContentValues(cursor, values);
                return values;
            } else {
                return null;
            }
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * True from Android R (API 30) on; scanFolder then queues a plain scan of the folder path
     * instead of creating a temporary file.
     */
    public static boolean isReplaceResolverOperationWithScanFile() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    /**
     * Blocking. It queues a normal-priority scan, then polls getContentUriFromFilePath up to 50
     * times with 50 ms sleeps, so it waits at most about 2.5 s plus query time and returns null if
     * the row never appears. It does not wait for the scan callback, so a row that already exists
     * for the path is returned at once.
     */
    public static Uri scanFileAndWait(Context context, String path, String mimeType) {
        scanFile(context, path, mimeType, null);
        // make sure the media file is ready in MediaStore
        int retry = 50;
        Uri uri = null;
        boolean first = true;
        long startTime = System.currentTimeMillis();
        while (retry-- > 0) {
            uri = getContentUriFromFilePath(context.getContentResolver(), path);
            if (uri != null) {
                break;
            }
            first = false;
            try {
                TimeUnit.MILLISECONDS.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is swallowed here and polling continues.
                e.printStackTrace();
            }
        }
        long endTime = System.currentTimeMillis();
        // The elapsed time is logged only when the first lookup missed and at least one sleep
        // happened.
        if (!first) {
            Log.v(TAG, "scanFileNow takes " + (endTime - startTime) + " ms");
        }
        return uri;
    }

    /**
     * Order matters here. DataManager is disabled for a first normal-priority scan, and the
     * modification time is restored only in that scan's callback. A priority rescan follows, so
     * the second scan sees the restored date. The caller's listener is called only by that second
     * scan.
     */
    public static void scanFileAndRestoreDateModified(EPhotoApp app,
                                                      String path, String mimeType,
                                                      MediaScannerConnection.OnScanCompletedListener listener,
                                                      File file, long dateModified) {
        Context context = app.getAndroidContext();
        DataManager dataManager = app.getDataManager();
        // temporarily disable DataManager while the file is scanned
        dataManager.setEnable(false);
        // The first scan waits behind any jobs already queued.
        scanFile(context, path, mimeType, (path1, uri) -> {
            // restore the original modification date
            file.setLastModified(dateModified);
            // turn on DataManager and scan again with priority
            dataManager.setEnable(true);
            // Priority puts this rescan at the head of the queue, ahead of jobs already waiting.
            scanFileNow(context, path, mimeType, listener);
        });
    }

    public static void scanFile(Context context, String path, String mimeType,
                                MediaScannerConnection.OnScanCompletedListener listener) {
        scanFile(context, path, mimeType, listener, false);
    }

    public static void scanFileNow(Context context, String path, String mimeType,
                                   MediaScannerConnection.OnScanCompletedListener listener) {
        scanFile(context, path, mimeType, listener, true);
    }

    private static void scanFile(Context context, String path, String mimeType,
                                 MediaScannerConnection.OnScanCompletedListener listener,
                                 boolean priority) {
        // Every single-path scan ends up here. The application context must be an EPhotoApp or the
        // cast throws, and without a MediaScannerManager the request is dropped and the listener
        // never fires.
        EPhotoApp app = ((EPhotoApp) context.getApplicationContext());
        MediaScannerManager manager = app.getMediaScannerManager();
        if (manager != null) {
            manager.request(context, new MediaScannerManager.MediaScannerJob(path, mimeType, listener), priority);
        }
    }

    /**
     * Queues one normal-priority job per path, all sharing one listener, so the listener is called
     * once per path as each scan finishes. A non-null mimeTypes must have at least as many entries
     * as paths, matched by index.
     */
    public static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                MediaScannerConnection.OnScanCompletedListener listener) {
        EPhotoApp app = ((EPhotoApp) context.getApplicationContext());
        MediaScannerManager manager = app.getMediaScannerManager();
        if (manager != null) {
            for (int i = 0; i < paths.length; i++) {
                manager.request(context, new MediaScannerManager.MediaScannerJob(paths[i],
                        mimeTypes != null ? mimeTypes[i] : null,
                        listener), false);
            }
        }
    }

    /**
     * Serializes scans over one MediaScannerConnection. Requests go into mJobs and the connection
     * opens on demand. Each completion calls that job's listener and starts the next job, and an
     * empty queue disconnects, so a later request reconnects. Only one scan is in flight at a
     * time, tracked by mIsScanning; request, onScanCompleted and scanNextPath synchronize on the
     * manager.
     */
    public static class MediaScannerManager implements MediaScannerConnection.MediaScannerConnectionClient {
        private static final String TAG = MediaScannerManager.class.getSimpleName();

        /**
         * One queued scan: the path, an optional MIME type passed to the scanner, and the listener
         * to call when that path completes.
         */
        private static class MediaScannerJob {
            public String path;
            public String mimeType;
            public MediaScannerConnection.OnScanCompletedListener client;

            public MediaScannerJob(String path, String mimeType,
                                   MediaScannerConnection.OnScanCompletedListener listener) {
                this.path = path;
                this.mimeType = mimeType;
                this.client = listener;
            }
        }

        /**
         * Pending jobs, with the head scanned next; the job in flight has already been removed.
         */
        private final LinkedList<MediaScannerJob> mJobs = new LinkedList<>();
        private MediaScannerConnection mConnection = null;
        private Context mConnectionContext = null;
        /**
         * Listener of the job currently being scanned, cleared once its result is delivered.
         */
        private MediaScannerConnection.OnScanCompletedListener mLastClient = null;
        /**
         * True from handing a path to the scanner until its onScanCompleted, so that request does
         * not start a second scan.
         */
        private boolean mIsScanning = false;

        public synchronized void request(Context context, MediaScannerJob job, boolean priority) {
            Log.d(TAG, "request " + (job != null ? job.path : "null"));
            // Priority jobs go to the head, so among several priority requests the latest runs
            // first: from queue [A], priority B then priority C gives [C, B, A].
            if (priority) {
                mJobs.add(0, job); // insert at front
            } else {
                mJobs.add(job); // insert at end
            }
            // With no connection, one is opened and onMediaScannerConnected starts the queue. A
            // connection that is still connecting or busy scanning just keeps the job until
            // onMediaScannerConnected or onScanCompleted calls scanNextPath.
            if (mConnection == null) {
                mConnectionContext = context;
                mConnection = new MediaScannerConnection(context, this);
                mConnection.connect();
            } else if (mConnection.isConnected() && !mIsScanning) {
                scanNextPath();
            }
        }

        @Override
        public void onMediaScannerConnected() {
            Log.d(TAG, "onMediaScannerConnected");
            // Starts the first queued job; later jobs are chained from onScanCompleted.
            scanNextPath();
        }

        @Override
        public synchronized void onScanCompleted(String path, Uri uri) {
            Log.d(TAG, "onScanCompleted " + path + ", " + uri);
            // The listener runs while the manager's lock is held and before the next job starts.
            if (mLastClient != null) {
                mLastClient.onScanCompleted(path, uri);
                mLastClient = null;
            }
            // The busy flag is cleared before chaining, so scanNextPath can start the next job or
            // disconnect.
            mIsScanning = false;
            scanNextPath();
        }

        private synchronized void scanNextPath() {
            // Guards calls that arrive when no connection is open; it then only logs.
            if (mConnection == null) {
                Log.e(TAG, "scanNextPath failed: null connection");
                return;
            }
            if (mJobs.isEmpty()) {
                // no more jobs: disconnect until the next request
                mConnection.disconnect();
                // Clearing the field makes the next request open a fresh connection.
                mConnection = null;
                mConnectionContext = null;
            } else {
                // poll takes the head, so priority jobs inserted at index 0 run next.
                MediaScannerJob job = mJobs.poll();
                if (job != null) {
                    mLastClient = job.client;
                    Log.d(TAG, "scanNextPath scanFile " + job.path);
                    mIsScanning = true;
                    // The scanner reports back through onScanCompleted, which chains the following
                    // job.
                    mConnection.scanFile(job.path, job.mimeType);
                }
            }
        }
    }
}
