package com.teltario.videoeditor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.teltario.videoeditor.ui.MusicViewModel;

import java.io.File;
import java.io.FileNotFoundException;

public class MusicProvider extends ContentProvider {

    /**
     * Default projection used by query when the caller passes null; each name is resolved to a
     * value in getProjectionValues.
     */
    private final String[] BASE_COLS = {MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE, "duration"};

    public MusicProvider() {
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Rejects any URI not built in the getUriForFile form before a file path is derived from
        // it.
        if (!uri.getEncodedPath().startsWith("/file")) {
            throw new FileNotFoundException("invalid path");
        }
        File file = new File(getFilePath(uri, true));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public static Uri getUriForFile(File file) {
        String filePath = file.getPath();
        String encodedPath = Uri.encode(filePath, "/");
        return Uri.parse("content://com.teltario.videoeditor.MusicProvider/file" + encodedPath);
    }

    public static String getFilePath(Uri uri, boolean encoded) {
        // Strips the first five characters, which is the "/file" prefix added by getUriForFile;
        // …/file/sdcard/My%20song.mp3 decodes back to /sdcard/My song.mp3.
        return Uri.decode(uri.getEncodedPath()).substring(5);
    }

    /**
     * Returns 0 for any failure: an unreadable source, or a missing duration key, since
     * Long.parseLong(null) throws; the retriever is released in every case.
     */
    private long getDurationFromFile(File file) {
        long duration = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = Long.parseLong(dur);
            } finally {
                retriever.release();
            }
        } catch (Throwable e) {
        }
        return duration;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports that zero rows were deleted.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return getMimeTypeFromUri(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        // Stores nothing and echoes the given URI back.
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projects, String selection, String[] selectionArgs, String sort) {
        // A null projection means "all default columns", as with other providers.
        if (projects == null) {
            projects = BASE_COLS;
        }

        MatrixCursor cursor = new MatrixCursor(projects);
        // Always exactly one row; if the file does not exist, every cell is null.
        cursor.addRow(getProjectionValues(uri, projects));
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        return 0;
    }

    /**
     * Maps each requested column name to a slot number, then fills that slot. Values keep the
     * projection's order. Unrecognised columns get null, and TITLE and DISPLAY_NAME both get the
     * display name. If the file is missing, the whole array stays null.
     */
    public Object[] getProjectionValues(Uri uri, String[] projects) {
        Object[] values = new Object[projects.length];
        File file = new File(getFilePath(uri, false));
        if (file.exists()) {
            int i = 0;
            for (String col : projects) {
                int index = -1;
                switch (col) {
                    case MediaStore.MediaColumns.DATA:
                        index = 0;
                        break;
                    case OpenableColumns.DISPLAY_NAME:
                        index = 1;
                        break;
                    case MediaStore.MediaColumns.TITLE:
                        index = 2;
                        break;
                    case OpenableColumns.SIZE:
                        index = 3;
                        break;
                    case MediaStore.MediaColumns.MIME_TYPE:
                        index = 4;
                        break;
                    case MediaStore.MediaColumns.DURATION:
                        index = 5;
                        break;
                }

                switch (index) {
                    case 0:
                        values[i] = file.getAbsolutePath();
                        break;
                    case 1:
                    case 2:
                       values[i] = MusicViewModel.getDisplayName(file.getPath());
                        break;
                    case 3:
                        values[i] = file.length();
                        break;
                    case 4:// mimetype
                        values[i] = getMimeTypeFromUri(uri);
                        break;
                    case 5:// duration
                        values[i] = getDurationFromFile(file);
                        break;
                    default:
                        values[i] = null;
                        break;
                }
                i++;
            }
        }
        return values;
    }

    /**
     * Every file is reported with the same generic binary type, both from getType and in the mime
     * column.
     */
    private String getMimeTypeFromUri(Uri uri) {
        return "application/octet-stream";
    }

}
