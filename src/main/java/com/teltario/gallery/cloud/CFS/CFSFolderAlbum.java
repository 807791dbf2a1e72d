/*
 * Lists one album's photos and videos from the file view and runs its sync. getMediaItem builds a
 * sort order, queries the file rows of this folder, and turns each row into a CFSCloudImage. It
 * reuses any object the DataManager already holds at the child path of getItemPath. requestSync
 * keeps the listener and starts the image pass, and mImageListener then starts the video pass.
 * Subclasses supply the item path and the image class.
 */
package com.teltario.gallery.cloud.CFS;

import android.net.Uri;
import android.database.Cursor;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.cloud.WebServiceStub;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.microfilm.util.Future;

import java.util.ArrayList;

/**
 * Album of one cloud's rows in the CFS folder table (the clouds whose service type is the album's web source); a
 * sync runs the album's images first, then its videos. Each cloud names its service type and its image class.
 */
public abstract class CFSFolderAlbum extends CFSAlbum {
    private final String mTag = getClass().getSimpleName();
    /**
     * Service type passed to the sync calls and to cursorToFileObject, so rows are read as this
     * cloud sees them.
     */
    private final int mWebSrc;

    private WebServiceStub.SyncServiceListener mImageListener = new WebServiceStub.SyncServiceListener() {
        @Override
        public void onSyncDone(int result) {
            // The image pass's result is ignored; the video pass starts whatever that pass
            // reported.
            syncAlbumVideo(mWebSrc, mVideoListener);
        }
    };

    protected CFSFolderAlbum(Path path, EPhotoApp application, AlbumEntry entry, int mediaType, int webSrc) {
        super(path, application, entry, mediaType);
        mWebSrc = webSrc;
    }

    /** The parent path of this cloud's image paths. */
    protected abstract Path getItemPath();

    protected abstract CFSCloudImage newImage(Path path, PhotoEntry entry);

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        // Defaults to sort type 21, newest first.
        return getMediaItem(start, count, 21);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count, int sortType) {
        String orderClause = "createtime";
        // For example, 20 sorts by name, 21 newest first and 22 oldest first; any other value
        // falls back to plain "createtime", which SQL orders ascending.
        if (sortType == 20) {
            orderClause = "name";
        } else if (sortType == 21) {
            orderClause = "createtime DESC";
        } else if (sortType == 22) {
            orderClause = "createtime ASC";
        }
        Utils.assertNotInRenderThread();
        // The provider gets a "start,count" limit, for example "40,20" for start 40 and count 20.
        Uri uri = CFSScheme.FILE_URI.buildUpon()
                .appendQueryParameter("limit", start + "," + count).build();
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        Cursor cursor = null;
        try {
            cursor = mResolver.query(uri, CFSScheme.FILE_PROJECTION,
                    "folder_id=? AND mimetype IN (?,?)",
                    new String[] { String.valueOf(mData.id), String.valueOf(CFSScheme.IMAGE),
                            String.valueOf(CFSScheme.VIDEO) },
                    orderClause);
            // A null cursor gives an empty list, not null.
            if (cursor == null) {
                Log.w(mTag, "query fail: " + uri);
                return list;
            }
            DataManager dataManager = mApplication.getDataManager();
            setCursorIndex(cursor);
            // Moving to start - 1 makes the next moveToNext land on position start; the loop also
            // stops once count items are collected.
            cursor.moveToPosition(start - 1);
            while (cursor.moveToNext() && list.size() < count) {
                PhotoEntry photoEntry = cursorToFileObject(cursor, mWebSrc);
                Path itemPath = getItemPath().getChild(photoEntry.id);
                // An object already cached at this path is refreshed with updateContent rather
                // than replaced, so code that holds it sees the new row.
                CFSCloudImage item = (CFSCloudImage) dataManager.peekMediaObject(itemPath);
                if (item == null) {
                    item = newImage(itemPath, photoEntry);
                } else {
                    item.updateContent(photoEntry);
                }
                list.add(item);
            }
        } catch (Exception e) {
            // Any exception is logged, and the items read before it are still returned.
            Log.e(mTag, "getMediaItem exception: " + e.toString());
        } finally {
            Utils.closeSilently(cursor);
        }
        return list;
    }

    /**
     * The file row with this id, as the cloud with this service type shows it; null when no row has the id.
     */
    public static PhotoEntry getPhotoEntry(android.content.ContentResolver resolver, long id, int webSrc) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(CFSScheme.FILE_URI, CFSScheme.FILE_PROJECTION, "_id=?",
                    new String[] { String.valueOf(id) }, null);
            setCursorIndex(cursor);
            if (cursor != null && cursor.moveToNext()) {
                return cursorToFileObject(cursor, webSrc);
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return null;
    }

    @Override
    public Future<Integer> requestSync(MediaSet.SyncListener listener) {
        mSyncListener = listener;
        // Without the service no sync starts and the listener is never called; in both cases the
        // stub future is returned at once.
        if (((EPhotoAppImpl) mApplication).isCFSServiceAvailable()) {
            WebServiceStub.startSyncAlbumImage(mWebSrc, mApplication.getAndroidContext(),
                    String.valueOf(mData.id), mImageListener);
        }
        return FUTURE_STUB;
    }
}
