/*
 * Builds the root set of cloud albums from folder rows in the provider, keeping only folders whose
 * file count is above zero, and runs the cloud sync for them. Two ChangeNotifiers watch the folder
 * and file URIs. reload rebuilds the album list only when one of them is dirty or the sort flag is
 * set, and then bumps mDataVersion. Sync completion flows through mVideoListener, which records
 * flags and the result under the set's lock and then calls the listener passed to requestSync.
 */
package com.teltario.gallery.cloud.CFS.aucloud;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.CFS.CFSAlbumSet;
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

public class AuCloudAlbumSet extends CFSAlbumSet {
	private static final String TAG = "AuCloudAlbumSet";
	
	public AuCloudAlbumSet(Path path, EPhotoApp context) {
		super(path, nextVersionNumber());
		mApplication = context;
		
		// The file URI is watched too, so changes to files, not only to folders, mark the set
		// dirty.
		mNotifier = new ChangeNotifier(this, CFSScheme.FOLDER_URI, context);
		mCoverNotifier = new ChangeNotifier(this, CFSScheme.FILE_URI, context);
		mType = getTypeFromPath(path);
		mName = context.getResources().getString(R.string.aucloud_root);
		// Clearing the temporary download folder runs on its own thread, so construction does not
		// wait on file deletion.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				CloudUtils.deleteDownloadFiles(AuCloudImage.TEMP_FILE_PATH);
			}
		}).start();
	}
	
	private ArrayList<MediaSet> loadSubMediaSets() {
		Utils.assertNotInRenderThread();
		
		// Sort types 20, 21 and 22 choose name, newest-first or oldest-first; any other value
		// keeps newest-first.
		String orderClause = "createtime DESC";
		if(mSortType == 20){
			orderClause = "name ASC";
		}else if(mSortType == 21){
			orderClause = "createtime DESC";
		}else if(mSortType == 22){
			orderClause = "createtime ASC";
		}
		
		ArrayList<AlbumEntry> loadBuffer = new ArrayList<AlbumEntry>();
		ContentResolver resolver = mApplication.getContentResolver();
		Cursor cursor = null;
		try {

			cursor = resolver.query(CFSScheme.FOLDER_URI, CFSScheme.ALBUM_PROJECTION,
					"cloud_type=8",
					null, orderClause);
			if (cursor == null) {
				Log.w(TAG, "cannot open aucloud database");
				return new ArrayList<MediaSet>();
			}
			
			setCursorIndex(cursor);
			while (cursor.moveToNext()) {
				AlbumEntry entry = cursorToAlbumObject(cursor);
				// numPhotos is read only after getFilesCount has been given the entry, and folders
				// with a count of zero are dropped.
				CFSScheme.getFilesCount(mApplication, entry);
				if (entry.numPhotos > 0) {
					loadBuffer.add(entry);
					//avoid add the same album id multiple times
					if (!mAlbumIds.contains(entry.id))
						mAlbumIds.add(entry.id);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "loadSubMediaSets exception: " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		ArrayList<MediaSet> newAlbums = new ArrayList<MediaSet>();
		DataManager dataManager = mApplication.getDataManager();
		int n = loadBuffer.size();
		for (int i = 0; i < n; i++) {
			AlbumEntry entry = loadBuffer.get(i);
			Path itemPath = mPath.getChild(entry.id);
			// Reusing the object cached at this child path keeps album identity stable across
			// reloads; new albums get the set's mType.
			AuCloudAlbum album = (AuCloudAlbum) dataManager.peekMediaObject(itemPath);
			if (album == null) {
				album = new AuCloudAlbum(itemPath, mApplication, entry, mType);
			} else {
				album.updateContent(entry);
			}
			newAlbums.add(album);
		}
		
		int newSize = newAlbums.size();
		for (int i = 0; i < newSize; i++) {
			MediaSet set = newAlbums.get(i);
			// Each album's own reload runs as part of the set's reload, before the list is
			// returned.
			set.reload();
		}
		return newAlbums;
	}

	@Override
	public long reload() {
		// Without a change or a pending sort request, the previous version is returned and nothing
		// is queried.
		if (mNotifier.isDirty() || mCoverNotifier.isDirty() || mSortNotify) {	
			mAlbums = loadSubMediaSets();
			mDataVersion = nextVersionNumber();
			// Cleared after the rebuild, so one sort request causes one reload.
			mSortNotify = false;
		}
		return mDataVersion;
	}
    
    private WebServiceStub.SyncServiceListener mImageListener = new WebServiceStub.SyncServiceListener() {
        @Override
        public void onSyncDone(final int result) {
            // Locks the set, so the flag update and the video start do not interleave with the
            // video callback.
            synchronized (AuCloudAlbumSet.this) {
            	Log.e(TAG,"[MORGAN] mImageListener::onSyncDone - startSyncVideo !! ");
            	
                mIsImageSyncDone = true;
                WebServiceStub.startSyncAllVideo(9, mApplication.getAndroidContext(),
						 mVideoListener);
            }
        }
    };
    
    private WebServiceStub.SyncServiceListener mVideoListener = new WebServiceStub.SyncServiceListener() {
        @Override
        public void onSyncDone(final int result) {
            synchronized (AuCloudAlbumSet.this) {
				Log.e(TAG,
						"[MORGAN] mVideoListener::onSyncDone - syncCoverThumbnaill !! ");
                mIsImageSyncDone = true;
                mIsVideoSyncDone = true;
                mSyncResult = result;
                // mSyncListener is the one stored by requestSync, and the stored result is passed
                // on unchanged.
                mSyncListener.onSyncDone(AuCloudAlbumSet.this, mSyncResult);
            }
        }
    };
    
    
    @Override
    public Future<Integer> requestSync(MediaSet.SyncListener listener) {
        mSyncListener = listener;
        if (((EPhotoAppImpl) mApplication).isCFSServiceAvailable())
        {
            // Only the all-video sync is started here; when the service is down nothing starts and
            // the listener is never called.
            WebServiceStub.startSyncAllVideo(9, mApplication.getAndroidContext(), mVideoListener);
        }
         return FUTURE_STUB;
    }
}
