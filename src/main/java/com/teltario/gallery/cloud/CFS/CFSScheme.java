package com.teltario.gallery.cloud.CFS;

import android.database.Cursor;
import android.net.Uri;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.common.Utils;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;

/**
 * Where the gallery reads the cloud file service's index: its folder table (one row per cloud
 * album) and its file view (one row per file, joined to its folder's cloud_type and user_id).
 */
public class CFSScheme {
    public static final Uri FOLDER_URI = DataProviderConstants.ContentUri.FOLDER_LIST;
    public static final Uri FILE_URI = DataProviderConstants.ContentUri.FILE_LIST;

    /** mimetype values of the file table. */
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;

    public static final String[] ALBUM_PROJECTION = {
            "_id", "cloud_id", "cloud_type", "name", "user_id", "createtime", "lastmodifytime",
            "cover_cloud_id"
    };

    public static final String[] FILE_PROJECTION = {
            "_id", "cloud_id", "name", "folder_id", "mimetype", "size", "rawfile_width",
            "rawfile_height", "createtime", "lastmodifytime", "location_latitude",
            "location_longitude", "thumbnail", "rawfile", "camera_make", "camera_model", "user_id",
            "cloud_type", "ext"
    };

    /**
     * Sets entry.numPhotos to the number of photos and videos in the album.
     */
    public static void getFilesCount(EPhotoApp app, AlbumEntry entry) {
        Cursor cursor = null;
        try {
            cursor = app.getContentResolver().query(FILE_URI, new String[] { "_id" },
                    "folder_id=? AND mimetype IN (?,?)",
                    new String[] { String.valueOf(entry.id), String.valueOf(IMAGE),
                            String.valueOf(VIDEO) }, null);
            entry.numPhotos = cursor == null ? 0 : cursor.getCount();
        } finally {
            Utils.closeSilently(cursor);
        }
    }
}
