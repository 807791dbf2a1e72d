/*
 * A read-only content provider. getType, query and openFile each turn the URI into a MediaObject
 * through the application's data manager, then find the first cloud source that recognises that
 * item, and delegate to that source. An unknown item gives null from getType and query and
 * FileNotFoundException from openFile. insert, delete and update always throw
 * UnsupportedOperationException.
 */
package com.teltario.gallery.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.CloudDataFactory;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;

import java.io.FileNotFoundException;

/**
 * Hands the gallery's cloud photos to other apps: content://com.teltario.gallery.provider/PATH,
 * where PATH is the item's data path without its leading '/'. The cloud source of the item
 * answers for its name, type and file.
 */
public class GalleryProvider extends ContentProvider {
    public static final String AUTHORITY = "com.teltario.gallery.provider";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    @Override
    public boolean onCreate() {
        // No setup is done here; the data manager and cloud sources are reached through the
        // application context on each call.
        return true;
    }

    /**
     * uri.getPath() keeps the leading slash, so ".../provider/a/b" hands "/a/b" to
     * Path.fromString. The application-context cast throws ClassCastException if the application
     * is not an EPhotoAppImpl.
     */
    private MediaObject getItem(Uri uri) {
        EPhotoAppImpl app = (EPhotoAppImpl) getContext().getApplicationContext();
        return app.getDataManager().getMediaObject(Path.fromString(uri.getPath()));
    }

    /**
     * Sources are tried in list order and the first whose isSameImage accepts the item wins. Null
     * means no source knows the item, and every caller treats that as not found.
     */
    private CloudDataFactory.CloudDataBase getCloud(MediaObject item) {
        EPhotoAppImpl app = (EPhotoAppImpl) getContext().getApplicationContext();
        for (CloudDataFactory.CloudDataBase cloud : app.getCloudDataFactory().getCloudData()) {
            if (cloud.isSameImage(item)) {
                return cloud;
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        MediaObject item = getItem(uri);
        CloudDataFactory.CloudDataBase cloud = item == null ? null : getCloud(item);
        return cloud == null ? null : cloud.getContentType(item);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MediaObject item = getItem(uri);
        CloudDataFactory.CloudDataBase cloud = item == null ? null : getCloud(item);
        if (cloud == null) {
            return null;
        }
        // With no projection, these six columns are returned in this order.
        String[] columns = projection != null ? projection
                : new String[] { "_display_name", "mime_type", "_size", "datetaken",
                        "latitude", "longitude" };
        Object[] row = new Object[columns.length];
        // Columns are filled by name, with "title" answered like "_display_name". Any other name
        // stays null, so a projection of {"_id"} yields one row holding a single null.
        for (int i = 0; i < columns.length; i++) {
            String c = columns[i];
            if ("_display_name".equals(c) || "title".equals(c)) {
                row[i] = cloud.getImageTitle(item);
            } else if ("mime_type".equals(c)) {
                row[i] = cloud.getContentType(item);
            } else if ("_size".equals(c)) {
                row[i] = cloud.getImageSize(item);
            } else if ("datetaken".equals(c)) {
                row[i] = cloud.getDateTaken(item);
            } else if ("latitude".equals(c)) {
                row[i] = cloud.getLatitude(item);
            } else if ("longitude".equals(c)) {
                row[i] = cloud.getLongitude(item);
            } else if ("orientation".equals(c)) {
                row[i] = cloud.getRotation(item);
            }
        }
        // Always exactly one row, matching the initial capacity of 1.
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        MediaObject item = getItem(uri);
        CloudDataFactory.CloudDataBase cloud = item == null ? null : getCloud(item);
        if (cloud == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The requested mode is passed to the source unchanged.
        return cloud.openFile(getContext(), item, mode);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
