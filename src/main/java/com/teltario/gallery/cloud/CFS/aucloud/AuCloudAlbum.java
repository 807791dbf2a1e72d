/*
 * Presents one cloud folder as a media set of images and videos read from a content provider
 * through CFSScheme URIs. Items are built from cursor rows by cursorToFileObject and looked up in
 * the DataManager first, so an existing AuCloudImage for the same path is updated in place rather
 * than replaced. loadOrUpdateItem is the shared step for both the paged listing and the id lookup.
 * A sync request starts an image sync for this folder, and mListener chains a video sync once that
 * reports done.
 */
package com.teltario.gallery.cloud.CFS.aucloud;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.CFS.CFSAlbum;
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

public class AuCloudAlbum extends CFSAlbum {

	// after the image sync of this album is done, sync its videos
	private WebServiceStub.SyncServiceListener mListener = new WebServiceStub.SyncServiceListener() {
		@Override
		public void onSyncDone(int result) {
			Log.e(TAG,"[MORGAN] SyncServiceListener - onSyncDone +++++++++");
			syncAlbumVideo(9, mVideoListener);

		}
	};
	private static final String TAG = "AuCloudAlbum";
	
	public AuCloudAlbum(Path path, EPhotoApp application, AlbumEntry entry, int mediaType) {
		super(path, application, entry, mediaType);
	}
	
	public static AuCloudAlbum find(Path path, EPhotoApp application,
			long id, int mediaType) {
		// Returns null when the provider has no folder with this id, so callers must handle a
		// missing album.
		AlbumEntry entry = AuCloudAlbumSet.getAlbumData(application.getContentResolver(), id);
		if (entry == null) {
			return null;
		}
		return new AuCloudAlbum(path, application,entry, mediaType);
	}

	@Override
	public ArrayList<MediaItem> getMediaItem(int start, int count) {
		// Defaults to sort type 21, which the overload maps to newest-first by createtime.
		return getMediaItem(start, count, 21);
	}

	@Override
	public ArrayList<MediaItem> getMediaItem(int start, int count, int sortType) {

		// Sort types 20, 21 and 22 map to name, createtime descending and createtime ascending;
		// any other value falls back to plain createtime order.
		String orderClause = "createtime";
		if(sortType == 20){
			orderClause = "name";
		}else if(sortType == 21){
			orderClause = "createtime DESC";
		}else if(sortType == 22){
			orderClause = "createtime ASC";
		}
		
		Utils.assertNotInRenderThread();
		Uri uri = CFSScheme.FILE_URI.buildUpon()
				.appendQueryParameter("limit", start + "," + count).build();
		ArrayList<MediaItem> list = new ArrayList<MediaItem>();
		Cursor cursor = null;
		// At most count items are returned.
		int maxSize = count;
		try {
			// Rows are limited to this folder, whose id is mData.id from the AlbumEntry, and to
			// the two mime types.
			cursor = mResolver.query(uri, CFSScheme.FILE_PROJECTION,
					"folder_id=? AND mimetype IN (?,?)",
					new String[] { String.valueOf(mData.id), String.valueOf(CFSScheme.IMAGE), String.valueOf(CFSScheme.VIDEO) },
					orderClause);
			DataManager dataManager = mApplication.getDataManager();

			setCursorIndex(cursor);
			// The do-while handles the row at start before advancing and stops once count items
			// are collected; for example, start 10 and count 5 give at most five items beginning
			// at cursor position 10.
			cursor.moveToPosition(start);
			do {
				PhotoEntry photoEntry = cursorToFileObject(cursor, 9);
				Path itemPath = AuCloudImage.ITEM_PATH.getChild(photoEntry.id);
				MediaItem item = loadOrUpdateItem(itemPath, photoEntry, dataManager, mApplication);
				list.add(item);
				if (list.size() == maxSize) {
					break;
				}
			} while (cursor.moveToNext());
		} catch (Exception e) {
			// Any failure while reading ends the loop, and the items already added are still
			// returned.
			Log.e(TAG, "getMediaItem exception: " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * Reuses the cached object so holders of it see the new entry data; the cast assumes that
	 * whatever is cached at this path is an AuCloudImage.
	 */
	private static MediaItem loadOrUpdateItem(Path path, PhotoEntry entry, DataManager dataManager, EPhotoApp app) {
		AuCloudImage item = (AuCloudImage) dataManager.peekMediaObject(path);
		if (item == null) {
			item = new AuCloudImage(path, app, entry);
		} else {
			item.updateContent(entry);
		}
		return item;
	}
	
	/**
	 * Expects ids in ascending order: one range query covers the first to the last id, and the
	 * sorted cursor is merged against the list. Slots whose id has no row stay null. For example,
	 * ids [3,4,9] with rows 3, 5 and 9 fill slots 0 and 2; at row 5 the index moves past 4, so
	 * slot 1 stays null. A repeated id fills only its first slot.
	 */
	public static MediaItem[] getMediaItemById(EPhotoApp application, ArrayList<Long> ids) {
		MediaItem[] result = new MediaItem[ids.size()];
		if (ids.isEmpty())
			return result;
		long startId = ids.get(0);
		long endId = ids.get(ids.size() - 1);

		ContentResolver resolver = application.getContentResolver();
		DataManager dataManager = application.getDataManager();
		Cursor cursor = null;
		try {
			cursor = resolver.query(CFSScheme.FILE_URI, CFSScheme.FILE_PROJECTION,
					"_id BETWEEN ? AND ?",
					new String[] { String.valueOf(startId), String.valueOf(endId) }, "_id");

			if (cursor == null) {
				Log.w(TAG, "query fail" + CFSScheme.FILE_URI);
				return result;
			}
			int n = ids.size();
			int i = 0;

			PhotoEntry entry;

			setCursorIndex(cursor);
			while (i < n && cursor.moveToNext()) {
				long id = cursor.getLong(Column_ID);

				// The row id is below the wanted id, so this row is skipped.
				if (ids.get(i) > id) {
					continue;
				}
				// Moves past wanted ids that have no row; running out of ids ends the lookup early
				// with the slots filled so far.
				while (ids.get(i) < id) {
					if (++i >= n) {
						return result;
					}
				}

				if (ids.get(i) > id) {
					continue;
				}
				entry = cursorToFileObject(cursor, 9);
				Path itemPath = AuCloudImage.ITEM_PATH.getChild(id);
				MediaItem item = loadOrUpdateItem(itemPath, entry, dataManager, application);
				result[i] = item;
				i++;
			}
			return result;
		} finally {
			Utils.closeSilently(cursor);
		}
	}

	public static PhotoEntry getPhotoEntry(ContentResolver resolver, long id) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(CFSScheme.FILE_URI, CFSScheme.FILE_PROJECTION, "_id=?",
					new String[] { String.valueOf(id) }, null);
			setCursorIndex(cursor);
			if (cursor != null && cursor.moveToNext()) {
				return cursorToFileObject(cursor, 9);
			}
		} finally {
			Utils.closeSilently(cursor);
		}
		return null;
	}

	@Override
	public Future<Integer> requestSync(MediaSet.SyncListener listener) {
		mSyncListener = listener;
		EPhotoAppImpl app = (EPhotoAppImpl)mApplication;
		// When the service is unavailable, no sync starts and only FUTURE_STUB is returned.
		if (app.isCFSServiceAvailable()) {
			WebServiceStub.startSyncAlbumImage(9, mApplication.getAndroidContext(),String.valueOf(mData.id), mListener);
		}
		return FUTURE_STUB;
	}
	
	
}
