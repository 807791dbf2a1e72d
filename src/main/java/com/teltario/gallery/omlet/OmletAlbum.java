/*
 * Presents a feed's pictures, animated GIFs and videos as a MediaSet by reading rows from a
 * content provider and turning each row into a shared OmletItem. getMediaItemCount opens the first
 * page through the subclass's getCursor. GetMediaItemAsyncTask then chains page queries in the
 * background, each bounded by the previous page's last timestamp. On a first load the pages are
 * appended to the list cached under sort type 21; on a later reload they are staged in
 * mRecordItemsToUpdate and swapped in once the chain ends. Other orders and the sender start
 * indexes are derived lazily from that list. mReloadVersion tags each load so that results from an
 * outdated chain are dropped.
 */
package com.teltario.gallery.omlet;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.AsyncTaskUtil;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.ChangeNotifier;
import com.teltario.gallery.data.CoverItem;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaItemComparator;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.coremedia.iso.Hex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import mobisocial.osm.IOsmService;

/**
 * Subclasses supply the page cursor, the fallback cursor, the row-to-item conversion and the
 * change notifiers. Most cache state is guarded by this object's monitor, which background tasks
 * also take.
 */
public abstract class OmletAlbum extends MediaSet {

	private static final String TAG = "OmletAlbum";
	/**
	 * cursorToObject and countAvailableBlobs read these columns partly by position, so the order
	 * is part of the contract. For example, index 1 is the feed ID, 3 the sender, 4 the timestamp
	 * used to bound the next page, 12 the GIF hash and 15 the encoded likes.
	 */
	protected static final String[] OMLET_PHOTO_PROJECTION = {
			"Id",
			"FeedId",
			"type",
			"senderId",
			"serverTimestamp",
			"thumbnailHash",
			"fullsizeHash",
			"fullsizeWidth",
			"fullsizeHeight",
			"latitude",
			"longitude",
			"LikeCount",
			"GifHash",
			"Height",
			"Width",
			"EncodedLikes",
			"FileHash"
		};

	/**
	 * Ascending IDs of feeds whose MemberCount is 0, shared by every album and read without a
	 * lock; it is refreshed when sChangeNotifier reports the feed table dirty.
	 */
	private static volatile long[]  sReadOnlyFeedIDs = null;
	/**
	 * Created on the first getReadOnlyFeedIDs call and shared by all albums.
	 */
	private static volatile MyChangeNotifier sChangeNotifier = null;
	protected OmletAlbumEntry mData;
	protected final ContentResolver mResolver;
	/**
	 * Cursor kept open across getMediaItem calls so that each call continues paging where the last
	 * one stopped; it is closed once the full list is built, or on reload.
	 */
	protected Cursor mObjectCursor;

	/**
	 * -1 means not yet counted, which makes getMediaItemCount query; a cached list counts as
	 * complete only when its size equals this value.
	 */
	protected volatile int mCachedCount = -1;
	/**
	 * Running total of rows staged by a reload chain in mRecordItemsToUpdate, moved into
	 * mCachedCount when that chain ends.
	 */
	protected volatile int mCachedCachedCount = -1;
	/**
	 * Lists keyed by sort type; key 21 holds rows in cursor order, and every other key is built
	 * from it.
	 */
	protected SparseArray<ArrayList<MediaItem>> mRecordItems = new SparseArray<ArrayList<MediaItem>>(3);
	/**
	 * Lists staged by a reload that runs after the first load has finished; they replace
	 * mRecordItems as a whole at the end of the chain.
	 */
	protected SparseArray<ArrayList<MediaItem>> mRecordItemsToUpdate = new SparseArray<ArrayList<MediaItem>>(3);
	/**
	 * List that grows while getMediaItem pages through mObjectCursor; it becomes mRecordItems key
	 * 21 once it holds mCachedCount items.
	 */
	protected ArrayList<MediaItem> mTempSortByTimeList;
	protected ArrayList<Integer> mSenderStartIndexArrayList;
	protected Integer[] mSenderStartIndexArray;
	/**
	 * Linking token ID to the index in the type-26 list where that sender's run begins.
	 */
	protected SparseIntArray mLinkingTokenIdToStartIndexSparseArray;
	protected ChangeNotifier[] mNotifiers;
	protected EPhotoApp mApplication;
	protected AtomicBoolean mIsContactsDirty = new AtomicBoolean(false);
	/**
	 * Each background task carries the value it was started with and discards its work once this
	 * has moved on.
	 */
	protected volatile long mReloadVersion = 0;
	/**
	 * Cursor position just after the last row copied into mTempSortByTimeList, where the next
	 * paged read resumes.
	 */
	protected volatile int mTempNextStart = 0;
	protected MediaItem mFirstPictureItem;
	/**
	 * Decides where a background page goes: false appends to the live type-21 list, true stages it
	 * for a swap.
	 */
	protected volatile boolean mFirstInitComplete = false;
	/**
	 * Pending GetMediaItemAsyncTask count; while it is positive, getMediaItemCount reports
	 * mData.numPhotos instead of a partial count.
	 */
	protected final AtomicInteger mTaskCount = new AtomicInteger(0);
	/**
	 * Raised whenever the sender indexes are discarded; isSenderStartIndexDirty reads it and
	 * lowers it.
	 */
	protected AtomicBoolean mIsSenderStartIndexDirty = new AtomicBoolean(true);

	/**
	 * The count is seeded from the entry, so getMediaItemCount answers without a query until
	 * something resets it to -1.
	 */
	public OmletAlbum(Path path, EPhotoApp application, OmletAlbumEntry entry) {
		super(path, MediaObject.nextVersionNumber());
		mApplication = application;
		mResolver = application.getContentResolver();
		mData = entry;
		mCachedCount = entry.numPhotos;
	}

	/**
	 * Holding DataManager.LOCK between the peek and the construction keeps two threads from
	 * building two items for one path. An existing item is refreshed in place, so references held
	 * elsewhere see the new entry.
	 */
	protected static MediaItem loadOrUpdateItem(Path path, OmletPhotoEntry entry, DataManager dataManager, EPhotoApp app) {
		synchronized (DataManager.LOCK) {
			OmletItem item = (OmletItem) dataManager.peekMediaObject(path);
			if (item == null) {
				item = new OmletItem(path, app, entry);
			} else {
				item.updateContent(entry);
			}
			return item;
		}
	}

	/**
	 * Drops every derived list and the sender indexes while keeping mCachedCount. Incrementing
	 * mReloadVersion makes running tasks throw their pages away, and the staged count restarts at
	 * 0.
	 */
	protected synchronized void haveUpdatedContent() {
		mDataVersion = MediaObject.nextVersionNumber();
		mRecordItems.clear();
		mSenderStartIndexArrayList = null;
		mSenderStartIndexArray = null;
		mLinkingTokenIdToStartIndexSparseArray = null;
		mIsSenderStartIndexDirty.set(true);
		mCachedCachedCount = 0;
		mIsContactsDirty.set(true);
		mFirstPictureItem = null;
		mFirstInitComplete = false;
		++mReloadVersion;
	}

	/**
	 * Same reset as haveUpdatedContent, but it adopts a new entry and takes its photo count as
	 * mCachedCount.
	 */
	protected synchronized void forcedUpdateContent(OmletAlbumEntry entry) {
		mData = entry;
		mDataVersion = MediaObject.nextVersionNumber();
		mRecordItems.clear();
		mSenderStartIndexArrayList = null;
		mSenderStartIndexArray = null;
		mLinkingTokenIdToStartIndexSparseArray = null;
		mIsSenderStartIndexDirty.set(true);
		mCachedCount = mData.numPhotos;
		mIsContactsDirty.set(true);
		mFirstPictureItem = null;
		mFirstInitComplete = false;
		++mReloadVersion;
	}


	/**
	 * These setters write straight into the shared entry and do not advance mDataVersion, so
	 * observers only see the change at the next version bump.
	 */
	protected void updateFirstPictureId(int first_picture_id) {
		mData.firstPictureId = first_picture_id;
	}

	protected void updateLinkingTokenId(int onlyId) {
		mData.linkingTokenId = onlyId;
	}

	protected void updateTitle(String title) {
		mData.title = title;
	}

	protected void updateCoverUrl(String url) {
		mData.coverUrl = url;
	}

	protected void updateIsReadOnly(boolean isReadOnly) {
		mData.isReadOnly = isReadOnly;
	}

	protected void updateUnread(int unReadCount) {
		mData.unread = unReadCount;
	}

	protected void updateFeedIdToUnread(SparseArray<int[]> id_to_unread) {
		mData.feedIdToUnread = id_to_unread;
	}

	/**
	 * A null title reads as an empty string.
	 */
	@Override
	public String getName() {
		return mData.title == null ? "" : mData.title;
	}

	@Override
	public int getSupportedOperations() {
		return 1024;
	}

	/**
	 * Only 1 and 2 pass through; any other stored value, for example 5, reads as 0.
	 */
	@Override
	public int getCacheFlag() {
		return mData.cacheFlag == 2 ? 2 :
			(mData.cacheFlag == 1 ? 1 : 0);
	}

	/**
	 * Returns rows whose timestamps come before the bound. Callers pass Long.MAX_VALUE for the
	 * first page and the last row's column-4 value for each later page. A result of exactly 64
	 * rows starts another page, and null ends the chain.
	 */
	protected abstract Cursor getCursor(long before_timestamp);


	/**
	 * Called from reload when a notifier is dirty.
	 */
	protected void reloadPhotos() {
		// While the full list exists and a load chain is still running, a new reload is put off. A
		// fake change is raised off the calling thread so that reload fires again later.
		if (mRecordItems.get(21) != null && mTaskCount.intValue() > 0) {
			new AsyncTask<Object, Void, Void>() {
				@Override
				protected Void doInBackground(Object... params) {
					mNotifiers[0].fakeChange();
					return null;
				}
			}.execute();
		} else {
			// Advancing the version orphans every running task before shared state is torn down.
			++mReloadVersion;
			mFirstPictureItem = null;
			for (int i = 0, size = mRecordItemsToUpdate.size(); i < size; ++i) {
				ArrayList<MediaItem> temp = mRecordItemsToUpdate.get(mRecordItemsToUpdate.keyAt(i));
				if (temp != null) temp.clear();
			}
			mRecordItemsToUpdate.clear();
			// Closing the paging cursor makes the next getMediaItem start over through
			// getMediaItemCount.
			if (mObjectCursor != null) {
				mObjectCursor.close();
				mObjectCursor = null;
			}
			if (mTempSortByTimeList != null) {
				mTempSortByTimeList.clear();
				mTempSortByTimeList = null;
			}
			// Before the first chain completes, everything is discarded and both counts return to
			// -1, so the next count queries afresh. After it, the visible lists stay in place
			// while a new chain, started from the first page with the new version, fills the
			// staging lists.
			if (!mFirstInitComplete) {
				mCachedCount = -1;
				mCachedCachedCount = -1;
				for (int i = 0, size = mRecordItems.size(); i < size; ++i) {
					ArrayList<MediaItem> temp = mRecordItems.get(mRecordItems.keyAt(i));
					if (temp != null) temp.clear();
				}
				mRecordItems.clear();
				mSenderStartIndexArrayList = null;
				mSenderStartIndexArray = null;
				mLinkingTokenIdToStartIndexSparseArray = null;
				mIsSenderStartIndexDirty.set(true);
				mDataVersion = MediaObject.nextVersionNumber();
			} else {
				mCachedCachedCount = 0;
				mTaskCount.incrementAndGet();
				AsyncTaskUtil.executeInParallel(new GetMediaItemAsyncTask(), Long.MAX_VALUE, mReloadVersion);
			}
			// Clearing the ID keeps the single-item fast path in getMediaItem from querying the
			// previous first picture.
			mData.firstPictureId = -1;
		}
	}

	/**
	 * Every notifier is polled even after one reports dirty. The returned version may have been
	 * advanced by reloadPhotos.
	 */
	@Override
	public synchronized long reload() {
		boolean isDirty = false;
		for (ChangeNotifier notifier : mNotifiers) {
			if (notifier.isDirty()) isDirty = true;
		}
		if (isDirty) reloadPhotos();
		return mDataVersion;
	}

	/**
	 * Re-queries when there is no cache, no notifier, or the notifier reports dirty; otherwise it
	 * returns the cached array. When a fresh query yields no rows, the cache holds an empty array
	 * but this call returns null; isReadOnlyFeed treats both as "not read-only".
	 */
	public static long[] getReadOnlyFeedIDs(EPhotoApp application, ContentResolver resolver) {
		long[] tempFeedIDs;
		if (sReadOnlyFeedIDs == null || sChangeNotifier == null || sChangeNotifier.isDirty()) {
			tempFeedIDs = null;
			Cursor cursor = resolver.query(OmletAPI.FEED_URI, new String[] {"Id"},
					"MemberCount = 0", null, "Id ASC");
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int index = 0;
						tempFeedIDs = new long[cursor.getCount()];
						do {
							tempFeedIDs[index++] = cursor.getLong(0);
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}
			sReadOnlyFeedIDs = tempFeedIDs == null? (new long[0]) : tempFeedIDs;
			// The notifier is created after the first query and cleared at once, so the list just
			// read stays current until the feed URI changes.
			if (sChangeNotifier == null) {
				sChangeNotifier = new MyChangeNotifier(OmletAPI.FEED_URI, application);
				sChangeNotifier.clearDirty();
			}
		} else {
			tempFeedIDs = sReadOnlyFeedIDs;
		}
		return tempFeedIDs;
	}

	// binary search over the ascending read-only feed IDs
	private static boolean isReadOnlyFeed(long ID, long[] readOnlyFeedIDs) {
		// IDs outside the first-to-last range return false without searching. Trace with
		// {3,7,9,12}: searching 12 checks mid 2 (value 9), then mid (3+2+1)/2=3 and matches.
		// Searching 4 visits indexes 2, 1 and 0, after which mid 0 falls below left 1 and the loop
		// ends with false.
		if (readOnlyFeedIDs != null && readOnlyFeedIDs.length != 0 &&
				ID >= readOnlyFeedIDs[0] && ID <= readOnlyFeedIDs[readOnlyFeedIDs.length - 1]) {
			int left = 0;
			int right = readOnlyFeedIDs.length - 1;
			int mid = readOnlyFeedIDs.length / 2;
			do {
				if (ID == readOnlyFeedIDs[mid]) return true;
				else if (ID > readOnlyFeedIDs[mid]) {
					left = mid + 1;
					mid = (right + mid + 1) / 2;
				}
				else {
					right = mid - 1;
					mid = (left + mid) / 2;
				}
			} while (mid >= left && mid <= right && left <= right);
		}
		return false;
	}

	/**
	 * Returns null when the query fails or finds no row; read-only status comes from the shared
	 * feed list.
	 */
	public static OmletPhotoEntry getPhotoEntry(EPhotoApp application, ContentResolver resolver, long id) {
		OmletPhotoEntry entry = null;
		Cursor cursor = resolver.query(OmletAPI.OBJECT_URI, OMLET_PHOTO_PROJECTION,
				"Id=" + id, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					entry = cursorToObject(cursor, resolver, getReadOnlyFeedIDs(application, resolver));
				}
			} finally {
				Utils.closeSilently(cursor);
			}
		}
		Utils.closeSilently(cursor);
		return entry;
	}

	/** The sort the album page picked (21 by time, 26 by sender). */
	private int mSortType = 21;

	/**
	 * The stored type drives the two-argument getMediaItem, including the cover lookup.
	 */
	@Override
	public void setSortType(int sortType) {
		mSortType = sortType;
	}

	@Override	// for by time
	public ArrayList<MediaItem> getMediaItem(int start, int count) {
		return getMediaItem(start, count, mSortType);
	}

	/**
	 * A cached list for this sort type is served only when its size equals mCachedCount; otherwise
	 * it is emptied and dropped so that it can be rebuilt.
	 */
	@Override
	public synchronized ArrayList<MediaItem> getMediaItem(int start, int count, int sortType) {
		ArrayList<MediaItem> list;
		list = mRecordItems.get(sortType);
		if (list != null) {
			if (list.size() == mCachedCount) return subMediaItem(start, count, mRecordItems.get(sortType));
			else {
				list.clear();
				mRecordItems.remove(sortType);
			}
		}
		// Once the full type-21 list exists, every other order is derived from it without touching
		// the cursor.
		if (mRecordItems.get(21) != null)
			return getMediaItemFromSortByTime(start, count, sortType);
		else {
			// Cover fast path for start 0, count 1, type 21. It tries the remembered first
			// picture, then a single-row query for firstPictureId, then an empty list when the
			// album is known to be empty. Otherwise it falls through to the paged load.
			if (start == 0 && count == 1 && sortType == 21) {
				if (mFirstPictureItem != null) {
					list = new ArrayList<MediaItem>(1);
					list.add(mFirstPictureItem);
					return list;
				} else if (mData.firstPictureId >= 0) {
					Cursor cursor = mResolver.query(OmletAPI.OBJECT_URI, OMLET_PHOTO_PROJECTION,
							"Id = " + mData.firstPictureId, null, null);
					DataManager dataManager = mApplication.getDataManager();
					if (cursor != null) {
						try {
							if (cursor.moveToFirst()) {
								OmletPhotoEntry entry = cursorToObject(cursor, mResolver, mData.isReadOnly);
								Path path = OmletItem.ITEM_PATH.getChild(entry.id);
								MediaItem item = loadOrUpdateItem(path, entry, dataManager, mApplication);
								list = new ArrayList<MediaItem>(1);
								list.add(item);
								mFirstPictureItem = item;
								return list;
							}
						} finally {
							cursor.close();
						}
					}
				} else if (mCachedCount == 0) {
					return new ArrayList<MediaItem>(0);
				}
			}
			// The paged load runs queries, so it must stay off the render thread.
			Utils.assertNotInRenderThread();
			Cursor cursor = null;
			// A missing or closed cursor resets the count and re-runs getMediaItemCount, which
			// stores its first-page cursor in mObjectCursor; getMediaItemDefaultCursor is the
			// fallback if none results.
			if (mObjectCursor == null || mObjectCursor.isClosed()) {
				mCachedCount = -1;
				getMediaItemCount();
				if (mObjectCursor != null) cursor = mObjectCursor;
			} else {
				cursor = mObjectCursor;
			}
			if (cursor == null) {
				cursor = getMediaItemDefaultCursor();
				mObjectCursor = cursor;
			}
			int originalCount = count;
			if (cursor != null) {
				int nextStart;
				// Other orders need every row before sorting, so count becomes the rows not yet
				// loaded. For example, with mCachedCount 100 and 40 items held, 60 rows are read
				// from position 40.
				if (sortType != 21) {
					if (mCachedCount >= 0) count = mCachedCount;
					else count = cursor.getCount();
					if (mTempSortByTimeList == null) {
						list = new ArrayList<MediaItem>(count);
						mTempSortByTimeList = list;
						nextStart = 0;
					} else {
						nextStart = mTempSortByTimeList.size();
						count -= nextStart;
						list = mTempSortByTimeList;
					}
				} else {
					// Type 21 reads only as far as start plus count. A first call with start 10
					// and count 20 reads 30 rows from 0. When the list is short of start, count
					// widens to cover the gap: start 50, resume 30, count 20 reads 40 rows.
					if (mTempSortByTimeList == null) {
						count += start;
						nextStart = 0;
						list = new ArrayList<MediaItem>(mCachedCount >= 0 ? mCachedCount : count);
						mTempSortByTimeList = list;
					} else if (mTempSortByTimeList.size() == start) {
						list = mTempSortByTimeList;
						nextStart = mTempNextStart;
					} else {
						list = mTempSortByTimeList;
						nextStart = mTempNextStart;
						count += start - nextStart;
					}
				}
				try {
					// The cursor's position after cursorToObjects is saved so that the next call
					// resumes there.
					if (cursor.moveToPosition(nextStart)) {
						cursorToObjects(cursor, list, nextStart, count);
						if (list == mTempSortByTimeList) mTempNextStart = cursor.getPosition();
					}
				} catch (Exception e){
				} finally {
					// A complete list becomes the type-21 cache, and notifyAll wakes a background
					// task waiting to append to it. The cursor is then released; other orders
					// recurse and take the derived path.
					if (list.size() == mCachedCount) {
						mRecordItems.put(21, list);
						notifyAll();
						cursor.close();
						mObjectCursor = null;
						mTempSortByTimeList = null;
						return (sortType == 21 ?
								subMediaItem(start, originalCount, list) :
									getMediaItem(start, originalCount, sortType));
					}
				}
			}
			// With no cursor the result is an empty list; a partial load returns the requested
			// slice in cursor order, whatever the sort type.
			if (list == null) list = new ArrayList<MediaItem>(0);
			return (list == mTempSortByTimeList ? subMediaItem(start, originalCount, list) : list);
		}
	}

	/**
	 * Type 22 is the exact reverse of the type-21 list; any other type is a clone sorted by
	 * MediaItemComparator. Because a clone is sorted, the source order stays intact. Each result
	 * is cached under its type.
	 */
	protected synchronized ArrayList<MediaItem> getMediaItemFromSortByTime(int start, int count, int sortType) {
		ArrayList<MediaItem> tempSortByTimeList = mRecordItems.get(21);
		ArrayList<MediaItem> returnList;
		if (tempSortByTimeList != null) {
			int size = tempSortByTimeList.size();
			if (sortType == 22) {
				ArrayList<MediaItem> listReverse = new ArrayList<MediaItem>(size);
				for (int i = size - 1; i >= 0; --i)
					listReverse.add(tempSortByTimeList.get(i));
				mRecordItems.put(22, listReverse);
				returnList = subMediaItem(start, count, listReverse);
			} else {
				ArrayList<MediaItem> listSend = (ArrayList<MediaItem>) tempSortByTimeList.clone();
				MediaItemComparator comparator = new MediaItemComparator(sortType);
				if (listSend.size() > 0) Collections.sort(listSend, comparator);
				mRecordItems.put(sortType, listSend);
				returnList = subMediaItem(start, count, listSend);
			}
		} else returnList = new ArrayList<MediaItem>(0);
		return returnList;
	}

	/**
	 * Slots follow the positions in ids, which must be ascending because one BETWEEN query is
	 * walked in step with them; unmatched ids leave null. Trace: ids {5,8,9}, rows 5,6,9. Slot 0
	 * is filled, row 6 is skipped because 8 is greater, and row 9 moves past 8 and fills slot 2.
	 */
	public static MediaItem[] getMediaItemById(EPhotoApp application,
			ArrayList<Long> ids) {
		MediaItem[] result = new MediaItem[ids.size()];
		Cursor cursor = null;
		if (!ids.isEmpty()) {
			long startId = ids.get(0);
			long endId = ids.get(ids.size() - 1);
			ContentResolver resolver = application.getContentResolver();
			DataManager dataManager = application.getDataManager();
			Uri uri = OmletAPI.OBJECT_URI;
			cursor = resolver.query(uri, OMLET_PHOTO_PROJECTION, "( Id BETWEEN " + startId + " AND " + endId + " ) AND ( "
					+ "type = 'picture' OR type = 'animated_gif' OR type = 'video' )", null,
			"Id ASC");
			// A failed query returns the array with every slot null.
			if (cursor == null) {
				Log.w(TAG, "query fail" + uri);
				return result;
			}
			try {
				int index = 0;
				int size = ids.size();
				long currentId;
				long[] readOnlyFeedIDs = getReadOnlyFeedIDs(application, resolver);
				while (index < size && cursor.moveToNext()) {
					currentId = cursor.getLong(0);
					long tempId = ids.get(index);
					// Requested IDs below the current row are skipped; running out of IDs returns
					// early.
					if (tempId <= currentId) {
						do {
							if (tempId < currentId) {
								if (++index >= size) return result;
								tempId = ids.get(index);
							} else {
								// rows whose id was not requested are skipped
								if (tempId == currentId) {
									OmletPhotoEntry entry = cursorToObject(cursor, resolver, readOnlyFeedIDs);
									Path path = OmletItem.ITEM_PATH.getChild(currentId);
									MediaItem item = loadOrUpdateItem(path, entry, dataManager, application);
									result[index++] = item;
								}
								break;
							}
						} while (index < size);
						if (index == size) return result;
					}
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * getMediaItem positions the cursor at start before calling and reads getPosition afterwards
	 * to know where to resume.
	 */
	protected abstract void cursorToObjects(Cursor cursor, ArrayList<MediaItem> list, int start, int count);

	/**
	 * Fallback when getMediaItemCount leaves no paging cursor.
	 */
	protected abstract Cursor getMediaItemDefaultCursor();

	/**
	 * Finds where the linking token changes in the type-26 order and caches both the index list
	 * and the token-to-index map. Without a holder it returns an empty list and caches nothing.
	 */
	public synchronized ArrayList<Integer> getEachSenderStartIndexArrayList() {
		ArrayList<Integer> result;
		if (mSenderStartIndexArrayList != null) {
			result = mSenderStartIndexArrayList;
		} else {
			OmletIdentitiesThumbnailHolder holder = OmletIdentitiesThumbnailHolder.getInstance(
					mApplication.getAndroidContext(), mApplication.getDataManager());
			if (holder != null) {
				// This loads or derives the type-26 order and caches it in mRecordItems.
				ArrayList<MediaItem> itemList = getMediaItem(0, mCachedCount, 26);
				ArrayList<Integer> indexList = new ArrayList<Integer>();
				int prevLinkingTokenID = -1;
				int currentLinkingTokenID;
				OmletItem item;
				int index;
				int current2indexBefore;
				// The map is created once and keeps its entries until a reset sets it to null.
				if (mLinkingTokenIdToStartIndexSparseArray == null)
					mLinkingTokenIdToStartIndexSparseArray = new SparseIntArray();
				if (itemList.size() > 0) {
					item = (OmletItem)itemList.get(0);
					index = (int) item.getSenderId();
					currentLinkingTokenID = holder.getLinkingTokenId(index);
					if (prevLinkingTokenID != currentLinkingTokenID) {
						indexList.add(0);
						prevLinkingTokenID = currentLinkingTokenID;
						mLinkingTokenIdToStartIndexSparseArray.put(currentLinkingTokenID, 0);
					}
				}
				// check every second item; on a change, look at the item before it as well
				for (int i = 2, size = itemList.size(); i < size; i += 2) {
					item = (OmletItem)itemList.get(i);
					index = (int) item.getSenderId();
					currentLinkingTokenID = holder.getLinkingTokenId(index);
					if (prevLinkingTokenID != currentLinkingTokenID) {
						current2indexBefore = currentLinkingTokenID;
						item = (OmletItem)itemList.get(i - 1);
						index = (int) item.getSenderId();
						currentLinkingTokenID = holder.getLinkingTokenId(index);
						if (prevLinkingTokenID != currentLinkingTokenID) {
							indexList.add(i - 1);
							prevLinkingTokenID = currentLinkingTokenID;
							mLinkingTokenIdToStartIndexSparseArray.put(currentLinkingTokenID, i - 1);
						}
						if (currentLinkingTokenID != current2indexBefore) {
							indexList.add(i);
							prevLinkingTokenID = current2indexBefore;
							mLinkingTokenIdToStartIndexSparseArray.put(current2indexBefore, i);
						}
					}
				}
				// The last item is checked separately because the stride-two loop can stop short
				// of it; a list of one item skips this check.
				index = itemList.size() - 1;
				if (index > 0) {
					int lastIndex = itemList.size() - 1;
					item = (OmletItem)itemList.get(lastIndex);
					index = (int) item.getSenderId();
					currentLinkingTokenID = holder.getLinkingTokenId(index);
					if (prevLinkingTokenID != currentLinkingTokenID) {
						indexList.add(lastIndex);
						mLinkingTokenIdToStartIndexSparseArray.put(currentLinkingTokenID, lastIndex);
					}
				}
				mSenderStartIndexArrayList = indexList;
				result = mSenderStartIndexArrayList;
			} else {
				result = new ArrayList<Integer>();
			}
		}
		return result;
	}

	/**
	 * Built from the cached list, or by computing it first; it stays cached until a reset nulls
	 * it.
	 */
	public synchronized Integer[] getEachSenderStartIndexArray() {
		if (mSenderStartIndexArray != null) return mSenderStartIndexArray;
		else if (mSenderStartIndexArrayList != null) {
			mSenderStartIndexArray =
					mSenderStartIndexArrayList.toArray(new Integer[mSenderStartIndexArrayList.size()]);
			return mSenderStartIndexArray;
		} else {
			ArrayList<Integer> list = getEachSenderStartIndexArrayList();
			mSenderStartIndexArray = list.toArray(new Integer[list.size()]);
			return mSenderStartIndexArray;
		}
	}

	/**
	 * When a holder exists, the ID is mapped to its linking token first; otherwise it is used as
	 * given. An unknown token returns SparseIntArray's default of 0, and -1 comes back only if the
	 * map was never built.
	 */
	public synchronized int linkingTokenIdToItemListIndex(int linkingTokenID) {
		OmletIdentitiesThumbnailHolder holder = OmletIdentitiesThumbnailHolder.getInstance(
				mApplication.getAndroidContext(), mApplication.getDataManager());
		if (holder != null)	linkingTokenID = holder.getLinkingTokenId(linkingTokenID);
		if (mLinkingTokenIdToStartIndexSparseArray != null)
			return mLinkingTokenIdToStartIndexSparseArray.get(linkingTokenID);
		else {
			getEachSenderStartIndexArrayList();
			return mLinkingTokenIdToStartIndexSparseArray == null ?
					-1 : mLinkingTokenIdToStartIndexSparseArray.get(linkingTokenID);
		}
	}

	/**
	 * Copies from start through start+count-1, clipped to the list end. For example, size 5, start
	 * 3, count 4 gives items 3 and 4. A negative or out-of-range start, a null list or a
	 * non-positive count gives an empty list.
	 */
	public static ArrayList<MediaItem> subMediaItem(int start, int count, ArrayList<MediaItem> list) {
		ArrayList<MediaItem> tempList;
		if (start < 0 || list == null || start >= list.size() || count <= 0) {
			tempList = new ArrayList<MediaItem>(0);
		} else {
			tempList = new ArrayList<MediaItem>(count);
			count += start;
			for (int i = start; i < list.size() && i < count; ++i)
				tempList.add(list.get(i));
		}
		return tempList;
	}

	/**
	 * Takes the owner from column 3, senderId.
	 */
	protected static OmletPhotoEntry cursorToObject(Cursor cursor, ContentResolver resolver, boolean isReadOnly) {
		return cursorToObject(cursor, resolver, isReadOnly, cursor.getLong(3));
	}

	/**
	 * Read-only status comes from looking up column 1, the feed ID, in the ascending array.
	 */
	protected static OmletPhotoEntry cursorToObject(Cursor cursor, ContentResolver resolver, long[] readOnlyFeedIDs) {
		return cursorToObject(cursor, resolver, isReadOnlyFeed(cursor.getLong(1), readOnlyFeedIDs), cursor.getLong(3));
	}

	protected static OmletPhotoEntry cursorToObject(Cursor cursor, ContentResolver resolver, long[] readOnlyFeedIDs, long ownerID) {
		return cursorToObject(cursor, resolver, isReadOnlyFeed(cursor.getLong(1), readOnlyFeedIDs), ownerID);
	}

	/**
	 * The content hash comes from GifHash for animated_gif, FileHash for video and fullsizeHash
	 * otherwise. It is hex-encoded into a blob URI, and the local URL appends ?localOnly=true. The
	 * MIME type is asked of the resolver.
	 */
	protected static OmletPhotoEntry cursorToObject(Cursor cursor, ContentResolver resolver, boolean isReadOnly, long ownerID) {
		OmletPhotoEntry entry = new OmletPhotoEntry();
		entry.id = cursor.getLong(0);
		entry.albumId = cursor.getLong(1);
		entry.senderID = ownerID;
		String type = cursor.getString(2);
		byte[] hash;
		if ("animated_gif".equals(type)) {
			hash = cursor.getBlob(12);
			if (hash != null) {
				entry.originalContentUrl = "content://mobisocial.osm/blobs/" + Hex.encodeHex(hash);
				entry.contentUrl = entry.originalContentUrl + "?localOnly=true";
				entry.contentType = resolver.getType(Uri.parse(entry.contentUrl));
			}
			entry.width = cursor.getInt(14);
			entry.height = cursor.getInt(13);
			// A missing or non-image type falls back to image/gif. The extension is the MIME
			// subtype, so image/webp gives ".webp".
			if (entry.contentType == null || !entry.contentType.startsWith("image") ) {
				entry.contentType = "image/gif";
			}
			String[] tmp = entry.contentType.split("/");
			if (tmp.length > 0) entry.extension = "." + tmp[tmp.length - 1];
			else entry.extension = "";
		} else if ("video".equals(type)) {
			hash = cursor.getBlob(16);
			if (hash != null) {
				entry.originalContentUrl = "content://mobisocial.osm/blobs/" + Hex.encodeHex(hash);
				entry.contentUrl = entry.originalContentUrl + "?localOnly=true";
				entry.contentType = resolver.getType(Uri.parse(entry.contentUrl));
			}
			// Video rows set no dimensions. A non-video type falls back to ".mp4"; otherwise, for
			// example, video/webm gives ".webm".
			if (entry.contentType == null || !entry.contentType.startsWith("video") ) {
				entry.contentType = "video/*";
				entry.extension = ".mp4";
			} else {
				String[] tmp = entry.contentType.split("/");
				if (tmp.length > 0) entry.extension = "." + tmp[tmp.length - 1];
				else entry.extension = "";
			}
		} else {
			hash = cursor.getBlob(6);
			if (hash != null) {
				entry.originalContentUrl = "content://mobisocial.osm/blobs/" + Hex.encodeHex(hash);
				entry.contentUrl = entry.originalContentUrl + "?localOnly=true";
				entry.contentType = resolver.getType(Uri.parse(entry.contentUrl));
			}
			entry.width = cursor.getInt(7);
			entry.height = cursor.getInt(8);
			if (entry.contentType == null || !entry.contentType.startsWith("image") ) {
				entry.contentType = "image/*";
				entry.extension = ".jpg";
			} else {
				String[] tmp = entry.contentType.split("/");
				if (tmp.length > 0) entry.extension = "." + tmp[tmp.length - 1];
				else entry.extension = "";
			}
		}
		// Without a thumbnail hash, the thumbnail and cache path reuse the content URLs, which are
		// null when there is no content hash either.
		hash = cursor.getBlob(5);
		if (hash != null) {
			entry.originalThumbnailUrl = "content://mobisocial.osm/blobs/" + Hex.encodeHex(hash);
			entry.thumbnailUrl = entry.originalThumbnailUrl + "?localOnly=true";
			entry.cachePathname = entry.thumbnailUrl;
		} else {
			entry.originalThumbnailUrl = entry.originalContentUrl;
			entry.thumbnailUrl = entry.contentUrl;
			entry.cachePathname = entry.thumbnailUrl;
		}
		entry.screennailUrl = entry.contentUrl;
		// All three dates come from serverTimestamp.
		entry.datePublished = cursor.getLong(4);
		entry.dateUpdated = entry.datePublished;
		entry.dateTaken = entry.datePublished;
		// The title is the last segment of the content URL, which is the hex hash.
		if (entry.originalContentUrl != null) {
			String[] tmp = entry.originalContentUrl.split("/");
			entry.title = tmp.length > 0 ? tmp[ tmp.length - 1] :  null;
		}
		entry.syncAccount = "";
		entry.latitude = cursor.getDouble(9);
		entry.longitude = cursor.getDouble(10);
		entry.totalLikes = cursor.getInt(11);

		// The encoded likes are decoded into parallel arrays of liker IDs and counts.
		String likes = Hex.encodeHex(cursor.getBlob(15));
		long[][] matrix = OmletAPI.decodeEncodedLikes(likes, OmletAPI.decodeEncodedLikesCount(likes));
		entry.likeIDs = matrix[0];
		entry.likeCounts = matrix[1];
		// With a holder, the counts of every liker it reports as owner are summed. Without one,
		// only the entry with ID 1 counts, and the loop stops there.
		OmletIdentitiesThumbnailHolder holder = OmletIdentitiesThumbnailHolder.getInstance();
		for (int i = 0, size = entry.likeIDs.length; i < size; ++i) {
			if (holder != null) {
				if (holder.isOwner((int) entry.likeIDs[i])) entry.myLikes += entry.likeCounts[i];
			} else {
				if (entry.likeIDs[i] == 1) {
					entry.myLikes = (int) entry.likeCounts[i];
					break;
				}
			}
		}
		entry.isFeedReadOnly = isReadOnly;
		return entry;
	}

	@Override
	public boolean isLeafAlbum() {
		return true;
	}

	public int getUnread(){
		return mData.unread;
	}

	public void setUnread(int unread){
		mData.unread = unread;
	}

	/**
	 * Forwards to every non-null notifier.
	 */
	public void fakeChange() {
		if (mNotifiers != null && mNotifiers.length != 0) {
			for (ChangeNotifier notifier : mNotifiers) {
				if (notifier != null) notifier.fakeChange();
			}
		}
	}

	/**
	 * Advances the version without touching any cache.
	 */
	public void updateVersion() {
		mDataVersion = MediaObject.nextVersionNumber();
	}

	/**
	 * Returns true at most once per dirtying, because the compare-and-set lowers the flag.
	 */
	public boolean isContactsDirtyAndClear() {
		return mIsContactsDirty.compareAndSet(true, false);
	}

	public boolean isContactsDirty() {
		return mIsContactsDirty.get();
	}

	/**
	 * Reads and lowers the flag: true once after a reset, then false until the next one.
	 */
	public boolean isSenderStartIndexDirty() {
		return mIsSenderStartIndexDirty.compareAndSet(true, false);
	}

	public SparseArray<int[]> getUnReadOfFeeds(){
		return mData.feedIdToUnread;
	}

	public long getAlbumID() {
		return mData.id;
	}

	public String getCoverUrl() {
		return mData.coverUrl;
	}

	/**
	 * params[0] is the timestamp bound for getCursor, and params[1] is the mReloadVersion captured
	 * at launch. Each task loads one page; a page of 64 starts the next task, and a shorter or
	 * null page ends the chain. mTaskCount is decremented in the outer finally on every path.
	 */
	protected class GetMediaItemAsyncTask extends AsyncTask<Long, Void, Void> {
		@Override
		protected Void doInBackground(Long... params) {
			try {
				Cursor cursor = getCursor(params[0]);
				// A null cursor ends the chain.
				if (cursor == null) {
					synchronized (OmletAlbum.this) {
						if (mReloadVersion == params[1]) {
							// After the first load, the staged lists and count replace the visible
							// ones and the version advances. A fake change on the first notifier
							// then tells observers, and its dirty state is reset to clean when it
							// was clean before.
							if (mFirstInitComplete) {
								mCachedCount = mCachedCachedCount;
								mData.numPhotos = mCachedCount;
								mCachedCachedCount = 0;
								for (int i = 0, size = mRecordItems.size(); i < size; ++i) {
									ArrayList<MediaItem> temp2 = mRecordItems.get(mRecordItems.keyAt(i));
									if (temp2 != null) temp2.clear();
								}
								mRecordItems.clear();
								mRecordItems = null;
								mSenderStartIndexArrayList = null;
								mSenderStartIndexArray = null;
								mLinkingTokenIdToStartIndexSparseArray = null;
								mIsSenderStartIndexDirty.set(true);
								mRecordItems = mRecordItemsToUpdate;
								mRecordItemsToUpdate = new SparseArray<ArrayList<MediaItem>>(3);
								mDataVersion = MediaObject.nextVersionNumber();
								boolean clearDirtyFlag = (!mNotifiers[0].isDirty());
								mNotifiers[0].fakeChange();
								if (clearDirtyFlag) mNotifiers[0].clearDirty();
							} else {
								// The first chain's end only marks initialization complete.
								mFirstInitComplete = true;
							}
						}
					}
					return null;
				} else {
					try {
						// Also requests any missing thumbnails for this page; it moves the cursor,
						// so moveToFirst follows.
						countAvailableBlobs(cursor);
						int count = cursor.getCount();
						if (count > 0) {
							ArrayList<MediaItem> temp = new ArrayList<MediaItem>(count);
							if (cursor.moveToFirst()) {
								long[] read_only_feed_ids = getReadOnlyFeedIDs(mApplication, mResolver);
								DataManager dataManager = mApplication.getDataManager();
								OmletPhotoEntry entry;
								do {
									entry = cursorToObject(cursor, mResolver, read_only_feed_ids);
									Path path = OmletItem.ITEM_PATH.getChild(entry.id);
									MediaItem item = loadOrUpdateItem(path, entry, dataManager, mApplication);
									temp.add(item);
								} while (cursor.moveToNext());
								// The last row's timestamp becomes the bound for the next page.
								params[0] = entry.datePublished;
							}
							synchronized (OmletAlbum.this) {
								if (mReloadVersion != params[1]) return null;
								if (!mFirstInitComplete) {
									// Before the first load completes, the page waits until
									// getMediaItem publishes the type-21 list, woken by notifyAll
									// or 50 ms polling. It gives up if the version changes. The
									// page is appended, stale derived orders are dropped and the
									// count grows.
									while (mRecordItems.get(21) == null && mReloadVersion == params[1]) {
										try {
											OmletAlbum.this.wait(50L);
										} catch (InterruptedException e) {
										}
									}
									if (mReloadVersion != params[1]) return null;
									mRecordItems.get(21).addAll(temp);
									for (int i = 0; i < mRecordItems.size(); ++i) {
										int sortBy = mRecordItems.keyAt(i);
										if (sortBy != 21) {
											ArrayList<MediaItem> temp2 = mRecordItems.get(sortBy);
											if (temp2 != null) temp2.clear();
											mRecordItems.remove(sortBy);
										}
									}
									mSenderStartIndexArrayList = null;
									mSenderStartIndexArray = null;
									mLinkingTokenIdToStartIndexSparseArray = null;
									mIsSenderStartIndexDirty.set(true);
									mCachedCount += count;
									mDataVersion = MediaObject.nextVersionNumber();
									boolean flag = !mNotifiers[0].isDirty();
									mNotifiers[0].fakeChange();
									if (flag) mNotifiers[0].clearDirty();
								}  else {
									// After the first load, pages are staged and counted
									// separately until the chain ends.
									ArrayList<MediaItem> record = mRecordItemsToUpdate.get(21);
									if (record != null) {
										record.addAll(temp);
									} else {
										mRecordItemsToUpdate.put(21, temp);
									}
									mCachedCachedCount += count;
								}
							}
							// a full page means older items remain to be loaded
							if (count == 64) {
								mTaskCount.incrementAndGet();
								AsyncTaskUtil.executeInParallel(new GetMediaItemAsyncTask(), params[0], params[1]);
							}
						}
						// A full page leaves completion to the task it just started.
						if (count == 64) return null;
						synchronized (OmletAlbum.this) {
							if (mReloadVersion != params[1]) return null;
							if (mFirstInitComplete) {
								mCachedCount = mCachedCachedCount;
								mData.numPhotos = mCachedCount;
								mCachedCachedCount = 0;
								for (int i = 0, size = mRecordItems.size(); i < size; ++i) {
									ArrayList<MediaItem> temp2 = mRecordItems.get(mRecordItems.keyAt(i));
									if (temp2 != null) temp2.clear();
								}
								mRecordItems.clear();
								mRecordItems = null;
								mSenderStartIndexArrayList = null;
								mSenderStartIndexArray = null;
								mLinkingTokenIdToStartIndexSparseArray = null;
								mIsSenderStartIndexDirty.set(true);
								mRecordItems = mRecordItemsToUpdate;
								mRecordItemsToUpdate = new SparseArray<ArrayList<MediaItem>>(3);
								mDataVersion = MediaObject.nextVersionNumber();
								boolean flag = (!mNotifiers[0].isDirty());
								mNotifiers[0].fakeChange();
								if (flag) mNotifiers[0].clearDirty();
							} else {
								mFirstInitComplete = true;
							}
						}
						return null;
					} finally {
						cursor.close();
					}
				}
			} finally {
				mTaskCount.decrementAndGet();
			}
		}
	}

	/**
	 * For each row it builds a blob URI from thumbnailHash, falling back to GifHash and then
	 * FileHash, and asks the service which blobs are stored. Missing ones are requested in the
	 * background. It returns the item for the first row whose blob is available, or null without a
	 * service or on any exception. The cursor is left at an arbitrary row.
	 */
	protected MediaItem countAvailableBlobs(Cursor cursor) {
		MediaItem firstPicItem = null;
		try {
			if (cursor == null || !cursor.moveToFirst()) return firstPicItem;
			final IOsmService osm = OmletServiceBinder.getInstance(mApplication.getAndroidContext());
			boolean[] isThumbnailAvailable;
			if (osm != null) {
				int tempIndex;
				int thumbnailHashIndex = cursor.getColumnIndex("thumbnailHash");
				int gifHashIndex = cursor.getColumnIndex("GifHash");
				int objectIdIndex = cursor.getColumnIndex("Id");
				int feedIdIndex = cursor.getColumnIndex("FeedId");
				int senderIdIndex = cursor.getColumnIndex("senderId");
				int fileHashIndex = cursor.getColumnIndex("FileHash");
				Uri[] thumbnailUris = new Uri[cursor.getCount()];
				byte[] hash;
				tempIndex = 0;
				do {
					hash = cursor.getBlob(thumbnailHashIndex);
					if (hash == null) hash = cursor.getBlob(gifHashIndex);
					if (hash == null) hash = cursor.getBlob(fileHashIndex);
					thumbnailUris[tempIndex++] = Uri.parse("content://mobisocial.osm/blobs/" + Hex.encodeHex(hash));
				} while (cursor.moveToNext());
				isThumbnailAvailable = osm.isBlobAvailableMulti(thumbnailUris);
				int unavailableCount = 0;
				for (int i = 0; i < isThumbnailAvailable.length; ++i) {
					if (!isThumbnailAvailable[i]) ++unavailableCount;
				}
				Uri[] requestUris = new Uri[unavailableCount];
				Bundle[] datas = new Bundle[unavailableCount];
				int f = 0;
				for (int i = 0; i < isThumbnailAvailable.length; ++i) {
					if (!isThumbnailAvailable[i]) {
						// The availability array is indexed like the rows, so the cursor is moved
						// back to row i before its IDs are read.
						cursor.moveToPosition(i);
						requestUris[f] = thumbnailUris[i];
						datas[f++] = OmletItem.getBlobRequestData(cursor.getInt(objectIdIndex),
								cursor.getInt(feedIdIndex), cursor.getInt(senderIdIndex), false) ;
					} else if (firstPicItem == null) {
						DataManager dataManager = mApplication.getDataManager();
						cursor.moveToPosition(i);
						OmletPhotoEntry entry = cursorToObject(cursor, mResolver, mData.isReadOnly);
						Path path = OmletItem.ITEM_PATH.getChild(entry.id);
						MediaItem item = loadOrUpdateItem(path, entry, dataManager, mApplication);
						firstPicItem = item;
						// With nothing missing, the first available row is enough, so the scan
						// stops.
						if (unavailableCount == 0) break;
					}
				}
				if (unavailableCount > 0) {
					final Messenger messenger = OmletServiceBinder.getMessenger(
							mApplication.getAndroidContext(), mApplication.getDataManager());
					if (messenger != null) {
						AsyncTaskUtil.executeInParallel(new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									osm.requestBlobs(requestUris, messenger, datas);
								} catch (Exception e) {
								}
								return null;
							}
						});
					}
				}
			} else {
				isThumbnailAvailable = new boolean[cursor.getCount()];
				for (int i = 0; i < isThumbnailAvailable.length; ++i) {
					isThumbnailAvailable[i] = true;
				}
			}
		} catch (Exception e) {
		}
		return firstPicItem;
	}

	/**
	 * Uses the stored sort type, so the cover is the first item of the current order.
	 */
	@Override
	public CoverItem getCoverMediaItem() {
		CoverItem result = null;
		ArrayList<MediaItem> cover = getMediaItem(0, 1);
		if (cover.size() > 0) {
			MediaItem mediaItem = cover.get(0);
			if (mediaItem != null) {
				result = new CoverItem(mediaItem);
			}
		}
		return result;
	}

	/**
	 * An unknown count queries the first page. Exactly 64 rows start a background chain bounded by
	 * the last row's column 4; fewer mean loading is complete. The cursor becomes mObjectCursor
	 * for paging, and a null cursor means an empty album.
	 */
	@Override
	public synchronized int getMediaItemCount() {
		if (mCachedCount == -1) {
			Cursor cur = getCursor(Long.MAX_VALUE);
			if (cur != null) {
				int count = cur.getCount();
				if (count == 64 && cur.moveToLast()) {
					mTaskCount.incrementAndGet();
					AsyncTaskUtil.executeInParallel(new GetMediaItemAsyncTask(), cur.getLong(4), mReloadVersion);
				} else mFirstInitComplete = true;
				mFirstPictureItem = countAvailableBlobs(cur);
				mCachedCount = count;
				if (mObjectCursor == null || mObjectCursor.isClosed()) {
					mObjectCursor = cur;
				} else {
					mObjectCursor.close();
					mObjectCursor = cur;
				}
			} else {
				mFirstInitComplete = true;
				mCachedCount = 0;
			}
		}
		// While tasks run, the entry's count is reported instead of the partial one.
		return mTaskCount.intValue() > 0 ? mData.numPhotos : mCachedCount;
	}

	/**
	 * Tracks changes to the feed table for the shared read-only feed list.
	 */
	private static final class MyChangeNotifier extends ChangeNotifier {

		/**
		 * Starts dirty and is set again by each change.
		 */
		private AtomicBoolean mContentDirty = new AtomicBoolean(true);

		public MyChangeNotifier(Uri uri, EPhotoApp application) {
			super((MediaSet) null, uri, application);
		}

		/**
		 * Consumes the flag, so getReadOnlyFeedIDs re-queries once per change.
		 */
		@Override
		public boolean isDirty() {
			return mContentDirty.compareAndSet(true, false);
		}

		@Override
		public void clearDirty() {
			mContentDirty.set(false);
		}

		@Override
		protected void onChange(boolean selfChange) {
			mContentDirty.compareAndSet(false, true);
		}
	}
}
