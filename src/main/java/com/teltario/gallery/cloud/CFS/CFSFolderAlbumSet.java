/*
 * Lists one cloud's albums from the cloud file service's folder table and runs that cloud's sync.
 * reload() rebuilds the list only when the folder or file table has changed or a sort change is
 * flagged. It reads this cloud_type's folder rows, keeps those holding a photo or video, and
 * reuses cached album objects where they exist. requestSync starts an image sync whose completion
 * starts a video sync, and the video sync's result reaches the caller's listener. Each subclass
 * supplies the service type, the cloud_type, the name resource and the album class.
 */
package com.teltario.gallery.cloud.CFS;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.WebServiceStub;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.ChangeNotifier;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.microfilm.util.Future;

import java.util.ArrayList;

/**
 * Album set for the CFS folder rows of one cloud_type. Sync runs as a chain: images first, then videos.
 * Each cloud names its service type, its cloud_type, its name and its album class.
 */
public abstract class CFSFolderAlbumSet extends CFSAlbumSet {
    private final String mTag = getClass().getSimpleName();
    private final int mWebSrc;
    private final int mCloudType;

    /**
     * Runs under the set's lock. It starts the video sync on the same service type, so video sync
     * never begins before image sync reports done.
     */
    private WebServiceStub.SyncServiceListener mImageListener = new WebServiceStub.SyncServiceListener() {
        public void onSyncDone(int result) {
            synchronized (CFSFolderAlbumSet.this) {
                Log.e(mTag, "[DEV] mImageListener::onSyncDone - startSyncVideo !! ");
                CFSFolderAlbumSet.this.mIsImageSyncDone = true;
                WebServiceStub.startSyncAllVideo(CFSFolderAlbumSet.this.mWebSrc, CFSFolderAlbumSet.this.mApplication.getAndroidContext(), CFSFolderAlbumSet.this.mVideoListener);
            }
        }
    };
    /**
     * Reports the video sync's result to mSyncListener, the last listener passed to requestSync.
     * Image sync runs only after requestSync has set that listener, so it is in place by the time
     * this listener is called.
     */
    private WebServiceStub.SyncServiceListener mVideoListener = new WebServiceStub.SyncServiceListener() {
        public void onSyncDone(int result) {
            synchronized (CFSFolderAlbumSet.this) {
                Log.e(mTag, "[DEV] mVideoListener::onSyncDone - syncCoverThumbnaill !! ");
                CFSFolderAlbumSet.this.mIsVideoSyncDone = true;
                mSyncResult = result;
                mSyncListener.onSyncDone(CFSFolderAlbumSet.this, mSyncResult);
            }
        }
    };

    /**
     * webSrc selects the sync service and cloudType filters the folder rows; the two can differ,
     * e.g. 0 and 5 in AsusAlbumSet. The two notifiers mark the set dirty on folder-table and
     * file-table changes respectively.
     */
    protected CFSFolderAlbumSet(Path path, EPhotoApp application, int webSrc, int cloudType, int nameId) {
        super(path, nextVersionNumber());
        mWebSrc = webSrc;
        mCloudType = cloudType;
        mApplication = application;
        mNotifier = new ChangeNotifier(this, CFSScheme.FOLDER_URI, application);
        mCoverNotifier = new ChangeNotifier(this, CFSScheme.FILE_URI, application);
        mType = getTypeFromPath(path);
        mName = application.getResources().getString(nameId);
    }

    protected abstract CFSFolderAlbum newAlbum(Path path, AlbumEntry entry);

    private ArrayList<MediaSet> loadSubMediaSets() {
        Utils.assertNotInRenderThread();
        // First, load album entries from the database
        String sortOrder = "createtime DESC";

        // Sort type 20 gives name A to Z, 21 newest first, 22 oldest first, and any other value
        // keeps newest first.
        if (mSortType == 20) {
            sortOrder = "name ASC";
        } else if (mSortType == 21) {
            sortOrder = "createtime DESC";
        } else if (mSortType == 22) {
            sortOrder = "createtime ASC";
        }

        ArrayList<AlbumEntry> loadBuffer = new ArrayList<AlbumEntry>();
        ContentResolver cr = mApplication.getContentResolver();
        Cursor cur = null;
        AlbumEntry entry = null;
        try {
            // For cloud type 4 the selection becomes cloud_type='4'.
            cur = cr.query(CFSScheme.FOLDER_URI, CFSScheme.ALBUM_PROJECTION, "cloud_type=?",
                    new String[] { String.valueOf(mCloudType) }, sortOrder);
            if (cur == null) {
                Log.w(mTag, "cannot open the folder table");
                return new ArrayList<MediaSet>();
            }
            setCursorIndex(cur);
            while (cur.moveToNext()) {
                entry = cursorToAlbumObject(cur);
                // Runs one extra file query per folder row. Rows whose count of photos and videos
                // is zero are skipped, so empty cloud folders never become albums.
                CFSScheme.getFilesCount(mApplication, entry);
                if (entry.numPhotos > 0) {
                    loadBuffer.add(entry);
                    if (!mAlbumIds.contains(entry.id)) {
                        mAlbumIds.add(entry.id);
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the scan, but rows already buffered still become albums below.
            Log.e(mTag, "loadSubMediaSets exception: " + e.toString());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // Then, reuse/create the cloud's album objects
        ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
        DataManager dataManager = mApplication.getDataManager();
        int n = loadBuffer.size();

        for (int i = 0; i < n; i++) {
            AlbumEntry album = loadBuffer.get(i);
            Path path = mPath.getChild(album.id);
            // The cached object at this path is reused, so existing references stay valid. The
            // cast assumes every child path holds this cloud's album.
            CFSFolderAlbum mediaAlbum = (CFSFolderAlbum) dataManager.peekMediaObject(path);

            // A new album is built from the row; an existing one takes the row's new values
            // instead.
            if (null == mediaAlbum) {
                mediaAlbum = newAlbum(path, album);
            } else {
                mediaAlbum.updateContent(album);
            }
            
            albums.add(mediaAlbum);
        }
        
        // Reload each album
        int numAlbums = albums.size();
        // Albums are reloaded only after the whole list is built, so each one reads its files with
        // its current entry.
        for (int i = 0; i < numAlbums; i++) {
            albums.get(i).reload();
        }
        return albums;
    }

    @Override
    public long reload() {
        // With nothing dirty, the old list and version are returned, so callers that compare
        // versions see no change.
        if (mNotifier.isDirty() || mCoverNotifier.isDirty() || mSortNotify) {
            mAlbums = loadSubMediaSets();
            mDataVersion = nextVersionNumber();
            mSortNotify = false;
        }
        return mDataVersion;
    }

    @Override
    public Future<Integer> requestSync(SyncListener listener) {
        mSyncListener = listener;
        // start to sync photos
        if (((EPhotoAppImpl) mApplication).isCFSServiceAvailable()) {
            WebServiceStub.startSyncAllImage(mWebSrc, mApplication.getAndroidContext(), mImageListener);
        }
        return FUTURE_STUB;
    }
}
