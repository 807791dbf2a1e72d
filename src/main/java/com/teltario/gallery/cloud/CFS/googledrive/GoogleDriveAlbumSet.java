/*
 * Shows the albums of one cloud account as child media sets and runs an image-then-video sync
 * scoped to that account. The account arrives encrypted: the encrypted form goes to each album,
 * and the decrypted form filters the folder query and picks the account to sync. reload() rebuilds
 * only when the folder notifier or file notifier is dirty or a sort change is pending, skipping
 * albums with no files and reusing album objects the DataManager already caches. requestSync()
 * first hands the account to the service and waits for a token. Only once the token arrives does
 * it start the image sync, whose listener starts the video sync, whose listener reports to the
 * caller.
 */
package com.teltario.gallery.cloud.CFS.googledrive;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.CFS.CFSAlbumSet;
import com.teltario.gallery.cloud.CFS.CFSFunctionProxy;
import com.teltario.gallery.cloud.CFS.CFSScheme;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.cloud.WebServiceStub;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.ChangeNotifier;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.microfilm.util.Future;

import java.util.ArrayList;

public class GoogleDriveAlbumSet extends CFSAlbumSet {
    /**
     * Kept encrypted so it can be passed unchanged to each album created below.
     */
    private String mEncryptAccount ="";
    /**
     * Decrypted form, used for the user_id filter and as the account handed to the sync service.
     */
    private String mAccount = "";

    /**
     * Fires after the image sync and starts the video sync, so videos follow images for this
     * account.
     */
    private WebServiceStub.SyncServiceListener mImageListener = new WebServiceStub.SyncServiceListener() {
        public void onSyncDone(int result) {
            synchronized (GoogleDriveAlbumSet.this) {
                Log.e("GoogleDriveAlbumSet", "[DEV] mImageListener::onSyncDone - startSyncVideo !! ");
                GoogleDriveAlbumSet.this.mIsImageSyncDone = true;
                WebServiceStub.startSyncAllVideo(7, GoogleDriveAlbumSet.this.mApplication.getAndroidContext(), GoogleDriveAlbumSet.this.mVideoListener);
            }
        }
    };
    /**
     * Records the final result and reports it, with this set, to the listener saved by the latest
     * requestSync().
     */
    private WebServiceStub.SyncServiceListener mVideoListener = new WebServiceStub.SyncServiceListener() {
        public void onSyncDone(int result) {
            synchronized (GoogleDriveAlbumSet.this) {
                Log.e("GoogleDriveAlbumSet", "[DEV] mVideoListener::onSyncDone - syncCoverThumbnaill !! ");
                GoogleDriveAlbumSet.this.mIsVideoSyncDone = true;
                mSyncResult = result;
                mSyncListener.onSyncDone(GoogleDriveAlbumSet.this, mSyncResult);
            }
        }
    };
    
    public GoogleDriveAlbumSet(Path path, EPhotoApp application,String accountEncrypt) {
        super(path, nextVersionNumber());
        mApplication = application;
        mNotifier = new ChangeNotifier(this, CFSScheme.FOLDER_URI, application);
        mCoverNotifier = new ChangeNotifier(this, CFSScheme.FILE_URI, application);
        mType = getTypeFromPath(path);
        mName = application.getResources().getString(R.string.cloud_googledrive);
        mEncryptAccount = accountEncrypt;
        // Decrypted once here, then reused by every query and sync request.
        mAccount = CloudUtils.Decryptor(accountEncrypt);
    }

    private ArrayList<MediaSet> loadSubMediaSets() {
        // Runs provider queries and album reloads, so it must be called off the render thread.
        Utils.assertNotInRenderThread();
        // First, load album entries from the database
        String sortOrder = "createtime DESC";
        
        // Sort type 20 gives name order, 21 newest first, 22 oldest first; any other value keeps
        // the newest-first default.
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
            // The account is bound as an argument instead of being pasted into the SQL, because it
            // is free text that may contain quotes.
            String where = "cloud_type=? AND user_id=?";
            String[] args = new String[] {
                    String.valueOf(2),
                    mAccount
            };
            cur = cr.query(CFSScheme.FOLDER_URI, CFSScheme.ALBUM_PROJECTION,
                    where, args, sortOrder);
            // A null cursor yields an empty list, which reload() then stores as the album list.
            if (cur == null) {
                Log.w("GoogleDriveAlbumSet", "cannot open asus database");
                return new ArrayList<MediaSet>();
            }
            setCursorIndex(cur);
            while (cur.moveToNext()) {
                entry = cursorToAlbumObject(cur);
                // entry.numPhotos is checked after this call, so albums with a count of 0 are
                // dropped.
                CFSScheme.getFilesCount(mApplication, entry);
                if (entry.numPhotos > 0) {
                    loadBuffer.add(entry);
                    // Ids are added once each and never removed by this method.
                    if (!mAlbumIds.contains(entry.id)) {
                        mAlbumIds.add(entry.id);
                    }
                }
            }
        } catch (Exception e) {
            // Entries read before the exception stay in the buffer, so a partial list can still be
            // returned.
            Log.e("GoogleDriveAlbumSet", "loadSubMediaSets exception: " + e.toString());
        } finally {
            if (cur != null) {
                // Runs on every exit, the early return included, so the cursor is always closed.
                cur.close();
            }
        }

        // Then, reuse/create GoogleDriveAlbum objects
        ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
        DataManager dataManager = mApplication.getDataManager();
        int n = loadBuffer.size();
        for (int i = 0; i < n; i++) {
            AlbumEntry album = loadBuffer.get(i);
            Path path = mPath.getChild(album.id);
            // A cached object is refreshed in place; a new one receives the encrypted account so
            // it is tied to the same user. The cast assumes children of this path are this album
            // class.
            GoogleDriveAlbum mediaAlbum = (GoogleDriveAlbum) dataManager.peekMediaObject(path);
            if (null == mediaAlbum) {
                mediaAlbum = new GoogleDriveAlbum(path, mApplication, album, mType, mEncryptAccount);
            } else {
                mediaAlbum.updateContent(album);
            }
            albums.add(mediaAlbum);
        }

        // Reload each album
        int numAlbums = albums.size();
        for (int i = 0; i < numAlbums; i++) {
            // Each album loads its own contents before the list is returned.
            albums.get(i).reload();
        }
        return albums;
    }

    @Override
    public long reload() {
        // Rebuilds and takes a new version only if a notifier is dirty or a sort change is
        // pending, then clears the sort flag; otherwise the cached list and version stay.
        if (mNotifier.isDirty() || mCoverNotifier.isDirty() || mSortNotify) {
            mAlbums = loadSubMediaSets();
            mDataVersion = nextVersionNumber();
            mSortNotify = false;
        }
        return mDataVersion;
    }

    @Override
    public Future<Integer> requestSync(SyncListener listener) {
        // Saved before the token request because both token callbacks report through it.
        mSyncListener = listener;
        // start to sync photos
        if (((EPhotoAppImpl) mApplication).isCFSServiceAvailable()) {
            // the service syncs the Google account the proxy was given last: this set's, once its
            // token came
            WebServiceStub.setGoogleAccount(mApplication.getAndroidContext(), mAccount,
                    new CFSFunctionProxy.GetTokenListener() {
                // Starting the image sync here, not right after setGoogleAccount, keeps both
                // stages from running before a token exists.
                public void onGot() {
                    WebServiceStub.startSyncAllImage(7, mApplication.getAndroidContext(), mImageListener);
                }

                // A cancelled token request reports an error straight to the caller, so neither
                // sync stage runs and neither done flag is set.
                public void onUserCancel() {
                    mSyncListener.onSyncDone(GoogleDriveAlbumSet.this, SYNC_RESULT_ERROR);
                }
            });
        }
        return FUTURE_STUB;
    }

    /**
     * Returns the decrypted account that scopes this set's query and sync.
     */
    @Override
    public String getCurrentAccount() {
        return mAccount;
    }

}
