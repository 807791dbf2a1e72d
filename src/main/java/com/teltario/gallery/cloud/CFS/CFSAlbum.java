/*
 * Turns rows of the cloud file table into PhotoEntry objects for one folder. cursorToFileObject
 * reads columns through static indexes that setCursorIndex must first compute from a cursor of the
 * same layout, and these indexes are shared by all albums. The item count comes from the cached
 * AlbumEntry, and reload hands that entry to CFSScheme.getFilesCount and takes a new data version
 * only when the ChangeNotifier on CFSScheme.FILE_URI reports a change. Syncs go through
 * WebServiceStub and end in mVideoListener, which forwards the result to the listener currently in
 * mSyncListener.
 */
package com.teltario.gallery.cloud.CFS;

import android.content.ContentResolver;
import android.database.Cursor;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.CloudAlbum;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.cloud.WebServiceStub;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.ChangeNotifier;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;

import java.io.File;
import java.util.ArrayList;

/**
 * One cloud album: the file rows of one folder of the cloud file service.
 */
public abstract class CFSAlbum extends CloudAlbum {
    protected final EPhotoApp mApplication;
    protected final ContentResolver mResolver;
    protected final int mType;
    protected final ChangeNotifier mNotifier;
    /**
     * When null, a finished sync's result is dropped; see the check in onSyncDone.
     */
    protected MediaSet.SyncListener mSyncListener;

    /**
     * Last step of an album sync: the listener of the latest requestSync gets the result.
     */
    protected WebServiceStub.SyncServiceListener mVideoListener =
            new WebServiceStub.SyncServiceListener() {
        @Override
        public void onSyncDone(int result) {
            if (mSyncListener != null) {
                mSyncListener.onSyncDone(CFSAlbum.this, result);
            }
        }
    };

    /**
     * Each holds getColumnIndex's result, -1 when the cursor lacks that column; of all of them,
     * only the user_id index is checked before use.
     */
    protected static int Column_ID;
    private static int sColumnCloudId;
    private static int sColumnName;
    private static int sColumnFolderId;
    private static int sColumnMimeType;
    private static int sColumnSize;
    private static int sColumnWidth;
    private static int sColumnHeight;
    private static int sColumnCreateTime;
    private static int sColumnModifyTime;
    private static int sColumnLatitude;
    private static int sColumnLongitude;
    private static int sColumnThumbnail;
    private static int sColumnRawFile;
    private static int sColumnMake;
    private static int sColumnModel;
    private static int sColumnUserId;

    public CFSAlbum(Path path, EPhotoApp application, AlbumEntry entry, int mediaType) {
        super(path, nextVersionNumber());
        mApplication = application;
        mResolver = application.getContentResolver();
        mData = entry;
        mType = mediaType;
        // reload polls this notifier's dirty flag to decide whether to recount.
        mNotifier = new ChangeNotifier(this, CFSScheme.FILE_URI, application);
    }

    /**
     * Synchronized on the class because the indexes are static and shared; a null cursor leaves
     * the previous indexes in place.
     */
    public static synchronized void setCursorIndex(Cursor cursor) {
        if (cursor == null) return;
        Column_ID = cursor.getColumnIndex("_id");
        sColumnCloudId = cursor.getColumnIndex("cloud_id");
        sColumnName = cursor.getColumnIndex("name");
        sColumnFolderId = cursor.getColumnIndex("folder_id");
        sColumnMimeType = cursor.getColumnIndex("mimetype");
        sColumnSize = cursor.getColumnIndex("size");
        sColumnWidth = cursor.getColumnIndex("rawfile_width");
        sColumnHeight = cursor.getColumnIndex("rawfile_height");
        sColumnCreateTime = cursor.getColumnIndex("createtime");
        sColumnModifyTime = cursor.getColumnIndex("lastmodifytime");
        sColumnLatitude = cursor.getColumnIndex("location_latitude");
        sColumnLongitude = cursor.getColumnIndex("location_longitude");
        sColumnThumbnail = cursor.getColumnIndex("thumbnail");
        sColumnRawFile = cursor.getColumnIndex("rawfile");
        sColumnMake = cursor.getColumnIndex("camera_make");
        sColumnModel = cursor.getColumnIndex("camera_model");
        sColumnUserId = cursor.getColumnIndex("user_id");
    }

    /**
     * A file whose raw copy is on this device (the rawfile column names an existing file) counts
     * as cached (cacheStatus 3), and its pictures are decoded from there.
     */
    public static PhotoEntry cursorToFileObject(Cursor cursor, int webSrc) {
        PhotoEntry entry = new PhotoEntry();
        entry.webSrc = webSrc;
        entry.id = cursor.getLong(Column_ID);
        entry.cloudId = cursor.getString(sColumnCloudId);
        entry.title = cursor.getString(sColumnName);
        entry.albumId = cursor.getLong(sColumnFolderId);
        entry.mimeType = cursor.getInt(sColumnMimeType);
        entry.size = cursor.getLong(sColumnSize);
        entry.width = cursor.getInt(sColumnWidth);
        entry.height = cursor.getInt(sColumnHeight);
        entry.dateTaken = cursor.getLong(sColumnCreateTime);
        // The creation time also serves as the publish date.
        entry.datePublished = entry.dateTaken;
        entry.dateEdited = cursor.getLong(sColumnModifyTime);
        entry.latitude = cursor.getDouble(sColumnLatitude);
        entry.longitude = cursor.getDouble(sColumnLongitude);
        entry.thumbnailPath = cursor.getString(sColumnThumbnail);
        entry.cachePathname = cursor.getString(sColumnRawFile);
        // A path naming a file that is not present still gives status 0.
        entry.cacheStatus = entry.cachePathname != null && new File(entry.cachePathname).isFile()
                ? 3 : 0;
        entry.exifMake = cursor.getString(sColumnMake);
        entry.exifModel = cursor.getString(sColumnModel);
        // Without a user_id column the account stays null instead of being read at index -1.
        entry.userAccount = sColumnUserId >= 0 ? cursor.getString(sColumnUserId) : null;
        entry.contentType = guessContentType(entry.title, entry.mimeType);
        return entry;
    }

    /**
     * The extension is lowercased text after the last dot. For videos, "clip.3GP" gives
     * video/3gpp, "a.mov" gives video/mov, and no extension gives video/mp4. For other files,
     * "IMG.JPG" and no extension both give image/jpeg, and "scan.png" gives image/png.
     */
    private static String guessContentType(String name, int mimeType) {
        String ext = name == null || name.lastIndexOf('.') < 0
                ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (mimeType == CFSScheme.VIDEO) {
            return "3gp".equals(ext) ? "video/3gpp" : "video/" + (ext.isEmpty() ? "mp4" : ext);
        }
        if ("jpg".equals(ext) || ext.isEmpty()) ext = "jpeg";
        return "image/" + ext;
    }

    /**
     * The album is named to the service by its local id, turned into a string.
     */
    protected void syncAlbumVideo(int webSrc, WebServiceStub.SyncServiceListener listener) {
        WebServiceStub.startSyncAlbumVideo(webSrc, mApplication.getAndroidContext(),
                String.valueOf(mData.id), listener);
    }

    /**
     * Returns the cached numPhotos without a query; reload is the step that recounts after a
     * change.
     */
    @Override
    public int getMediaItemCount() {
        return mData.numPhotos;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    @Override
    public MediaItem getCoverMediaItem() {
        // An empty album has no cover, so the result is null.
        ArrayList<MediaItem> items = getMediaItem(0, 1);
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public long reload() {
        // When nothing changed the version stays the same, so callers that compare versions can
        // skip reloading.
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            CFSScheme.getFilesCount(mApplication, mData);
        }
        return mDataVersion;
    }
}
