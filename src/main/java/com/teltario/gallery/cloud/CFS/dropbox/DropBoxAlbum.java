package com.teltario.gallery.cloud.CFS.dropbox;

import android.net.Uri;
import android.database.Cursor;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.CFS.CFSAlbum;
import com.teltario.gallery.cloud.CFS.CFSAlbumSet;
import com.teltario.gallery.cloud.CFS.CFSScheme;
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
 * Album of the cloud_type 3 folder table; a sync runs the album's images first, then its videos.
 */
public class DropBoxAlbum extends CFSAlbum {
    private static final String TAG = "DropBoxAlbum";

    private WebServiceStub.SyncServiceListener mImageListener = new WebServiceStub.SyncServiceListener() {
        @Override
        public void onSyncDone(int result) {
            syncAlbumVideo(3, mVideoListener);
        }
    };

    public DropBoxAlbum(Path path, EPhotoApp application, AlbumEntry entry, int mediaType) {
        super(path, application, entry, mediaType);
    }

    public static DropBoxAlbum find(Path path, EPhotoApp application, long id, int mediaType) {
        AlbumEntry entry = CFSAlbumSet.getAlbumData(application.getContentResolver(), id);
        if (entry == null) {
            return null;
        }
        CFSScheme.getFilesCount(application, entry);
        return new DropBoxAlbum(path, application, entry, mediaType);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return getMediaItem(start, count, 21);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count, int sortType) {
        String orderClause = "createtime";
        if (sortType == 20) {
            orderClause = "name";
        } else if (sortType == 21) {
            orderClause = "createtime DESC";
        } else if (sortType == 22) {
            orderClause = "createtime ASC";
        }
        Utils.assertNotInRenderThread();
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
            if (cursor == null) {
                Log.w(TAG, "query fail: " + uri);
                return list;
            }
            DataManager dataManager = mApplication.getDataManager();
            setCursorIndex(cursor);
            while (cursor.moveToNext() && list.size() < count) {
                PhotoEntry photoEntry = cursorToFileObject(cursor, 3);
                Path itemPath = DropBoxImage.ITEM_PATH.getChild(photoEntry.id);
                DropBoxImage item = (DropBoxImage) dataManager.peekMediaObject(itemPath);
                if (item == null) {
                    item = new DropBoxImage(itemPath, mApplication, photoEntry);
                } else {
                    item.updateContent(photoEntry);
                }
                list.add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "getMediaItem exception: " + e.toString());
        } finally {
            Utils.closeSilently(cursor);
        }
        return list;
    }

    /**
     * Returns null when no file row has this id.
     */
    public static PhotoEntry getPhotoEntry(android.content.ContentResolver resolver, long id) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(CFSScheme.FILE_URI, CFSScheme.FILE_PROJECTION, "_id=?",
                    new String[] { String.valueOf(id) }, null);
            setCursorIndex(cursor);
            if (cursor != null && cursor.moveToNext()) {
                return cursorToFileObject(cursor, 3);
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return null;
    }

    @Override
    public Future<Integer> requestSync(MediaSet.SyncListener listener) {
        mSyncListener = listener;
        if (((EPhotoAppImpl) mApplication).isCFSServiceAvailable()) {
            WebServiceStub.startSyncAlbumImage(3, mApplication.getAndroidContext(),
                    String.valueOf(mData.id), mImageListener);
        }
        return FUTURE_STUB;
    }
}
