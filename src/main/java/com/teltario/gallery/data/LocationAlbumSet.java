/*
 * Presents the location albums as one media set and keeps a location table in step with the media
 * store. reload() reads two change notifiers: a media store change starts a background sync, while
 * a location table change or a pending sort change rebuilds the album list from bucket entries.
 * doRequestSync cancels any running job and submits requestSync_impl to the location thread pool.
 * That job joins the location table with the media store by id, deletes rows whose media are gone,
 * and collects new geotagged items plus ungrouped rows, which LocationUtils groups and writes
 * back. An uncancelled job calls the listener once and posts a content-change notice to the main
 * thread, with mRequestTask serving both as the lock for starting and cancelling jobs and as the
 * Future returned to callers.
 */
package com.teltario.gallery.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.provider.LocationProviderHelper;
import com.teltario.gallery.provider.LocationTable;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.gallery.util.MediaLocationInfoUpdater;
import com.teltario.gallery.util.ReverseGeocoder;
import com.teltario.gallery.util.ThreadPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationAlbumSet extends MediaSet {

    private static final String TAG = "LocationAlbumSet";

    /**
     * After the replace the path reads "/cluster/{/combo/{/local/all}}/location".
     */
    public static final String PATH = "/cluster/*/location".replace("*", "{/combo/{/local/all}}");

    private EPhotoApp mApplication;
    private List<MediaSet> mAlbums = new ArrayList<MediaSet>();
    /**
     * Passed to LocationUtils.loadBucketEntries on each rebuild; the values 20 and 29 also trigger
     * a name re-sort in loadSubMediaSets.
     */
    private int mSortType = 30;
    /**
     * Set by setSortType and consumed by the next reload, which rebuilds the album list and clears
     * it.
     */
    private boolean mSortNotify = false;
    private final Handler mHandler;
    private final ChangeNotifier mLocationNotifier;
    private final ChangeNotifier mMediaStoreNotifier;

    /**
     * True from job submission until an uncancelled job finishes or cancelSync runs.
     */
    private boolean mIsLoading;
    /**
     * Guarded by the instance lock; called at most once per finished sync and then cleared, so a
     * later requestSync must pass it again.
     */
    private SyncListener mSyncListener;
    private Future<Integer> mLoadTask;
    /**
     * Handed out by requestSync and re-pointed at each new pool job via setTask, so callers keep
     * one Future across restarts; also the lock that serialises starting and cancelling jobs.
     */
    private final LocationUtils.RequestTask mRequestTask;
    private MediaLocationInfoUpdater mLocationInfoUpdater = null;

    public LocationAlbumSet(Path path, EPhotoApp application) {
        super(path, -1L);
        mApplication = application;
        mHandler = new Handler(application.getMainLooper());
        mLocationNotifier = new ChangeNotifier(this, new Uri[] { LocationTable.CONTENT_URI }, application);
        mMediaStoreNotifier = new ChangeNotifier(this, new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}, application);
        // Starts the media store notifier clean, so reload starts a sync only for changes reported
        // after construction.
        mMediaStoreNotifier.clearDirty();
        mIsLoading = false;
        mSyncListener = null;
        mLoadTask = null;
        mRequestTask = new LocationUtils.RequestTask();
    }

    @Override
    public MediaSet getSubMediaSet(int index) {
        return mAlbums.get(index);
    }

    @Override
    public int getSubMediaSetCount(boolean includeSysAlbum) {
        // With includeSysAlbum only selectable sub-sets are counted, otherwise all of them; for
        // example, three albums with two selectable give 2 and 3.
        if (includeSysAlbum) {
            int subSize = 0;
            Iterator iter = mAlbums.iterator();
            while (iter.hasNext()) {
                MediaSet set = (MediaSet)iter.next();
                if (set.isSelectable()) {
                    subSize++;
                }
            }
            return subSize;
        }
        return mAlbums.size();
    }

    /** Its icon in the virtual album row (VirtualAlbumScrollAdapter). */
    @Override
    public int getAlbumIconImageResource() {
        return R.drawable.virtual_album_location;
    }

    @Override
    public String getName() {
        return mApplication.getResources().getString(R.string.location);
    }

    @Override
    public boolean isLoading() {
        return mIsLoading;
    }

    @Override
    public long reload() {
        // A dirty media store only starts an asynchronous sync whose results arrive later through
        // notifyContentChanged; the location flag and sort flag instead drive a rebuild right
        // here.
        boolean isMediaStoreDirty = mMediaStoreNotifier.isDirty();
        boolean isLocationDirty = mLocationNotifier.isDirty();

        if (isMediaStoreDirty) {
            // rebuild the albums when the media store was updated
            Log.v(TAG, "doRequestSync: mediaStore is dirty");
            doRequestSync(false);
        }

        // Every child is reloaded and the version bumped, so observers see the new list; when
        // neither flag is set, the old mDataVersion is returned unchanged.
        if (isLocationDirty || mSortNotify) {
            mAlbums = this.loadSubMediaSets();
            for (MediaSet set : mAlbums) {
                set.reload();
            }

            mDataVersion = nextVersionNumber();
            mSortNotify = false;
        }

        return mDataVersion;
    }

    /**
     * Removes location entries whose media no longer exist.
     */
    @Override
    public void removeNonExistEntry() {
        Log.d(TAG, "removeNonExistEntry");
        // Passing true makes the job only delete table rows whose media vanished, skipping the
        // address update, the locale check and grouping.
        doRequestSync(true);
    }

    @Override
    public void clearMediaStoreDirty() {
        mMediaStoreNotifier.clearDirty();
    }

    private ArrayList<MediaSet> loadSubMediaSets() {
        // Queries the provider synchronously, so it must not run on the render thread.
        Utils.assertNotInRenderThread();

        ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
        // For the two name sort types the entries are re-sorted below, case-insensitively; other
        // types keep the order loadBucketEntries returns.
        BucketHelper.BucketEntry[] entries = LocationUtils.loadBucketEntries(mApplication.getAndroidContext(), mSortType);

        // 20 and 29 are the name sort types, 29 sorts ascending
        if (mSortType == 20 || mSortType == 29) {
            Arrays.sort(entries, new NameComparator(mSortType == 29));
        }

        DataManager dm = mApplication.getDataManager();
        for (BucketHelper.BucketEntry entry : entries) {
            MediaSet album = dm.getMediaSet(mPath.getChild(entry.bucketId));
            // Entries with no media set or an empty name are dropped, so the list can be shorter
            // than the entries array.
            if (album == null || TextUtils.isEmpty(entry.bucketName))
                continue;
            album.clearMediaStoreDirty();
            albums.add(album);
        }
        return albums;
    }

    /**
     * Reads the first grouped row (_group_type != 0) and compares the language of its stored
     * address with the default locale's; for example, a stored "en" with a default of "de" returns
     * true. If the stored string does not parse to an Address, the row's coordinates are geocoded
     * again through computeAddressForOldVersion, and a name that differs from _group_name also
     * counts as a change. Returns false when no grouped row exists.
     */
    private static boolean isLocaleChanged(Context context) {
        Cursor cursor = null;
        try {
            cursor = LocationProviderHelper.query(context.getContentResolver(),
                    "_group_type!=0", null, 0, 1,
                    "_id");
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                // the group address is stored as a string
                Address groupAddress = ReverseGeocoder.convertToAddress(cursor.getString(cursor.
                        getColumnIndex("_group_address")));
                if (groupAddress != null) {
                    boolean isLocaleChanged = !Locale.getDefault().getLanguage().equals(
                            groupAddress.getLocale().getLanguage());
                    Log.d(TAG, "groupAddress locale changed=" + isLocaleChanged
                            + ", groupAddressLocale=" + groupAddress.getLocale().getLanguage()
                            + ", currentLocale=" + Locale.getDefault().getLanguage());
                    return isLocaleChanged;
                } else {
                    ReverseGeocoder mReverseGeocoder = new ReverseGeocoder(context);
                    String groupName = cursor
                            .getString(cursor.getColumnIndex("_group_name"));
                    String groupNameFromCache = mReverseGeocoder
                            .computeAddressForOldVersion(cursor.getDouble(cursor
                                            .getColumnIndex("latitude")),
                                    cursor.getDouble(cursor
                                            .getColumnIndex("longitude")));
                    if (!groupName.equals(groupNameFromCache)) {
                        Log.w(TAG, "groupName was changed, groupName=" + groupName + ", groupNameFromCache=" + groupNameFromCache);
                        return true;
                    }
                }
            }
        } finally {
            // Runs on every path, including the early returns inside the try.
            Utils.closeSilently(cursor);
        }
        return false;
    }

    /**
     * A second call before the job ends replaces the earlier listener, so only the latest one is
     * notified; the returned Future is the shared mRequestTask.
     */
    @Override
    public Future<Integer> requestSync(SyncListener listener) {
        Log.d(TAG, "requestSync");
        synchronized(this) {
            mSyncListener = listener;
        }
        doRequestSync(false);
        return mRequestTask;
    }

    public void cancelSync() {
        // Reentrant with the lock doRequestSync already holds when it calls this; the updater is
        // cancelled outside the lock.
        synchronized (mRequestTask) {
            if (mLoadTask != null) {
                mLoadTask.cancel();
            }
            mIsLoading = false;
        }
        if (mLocationInfoUpdater != null) {
            mLocationInfoUpdater.cancel();
        }
    }

    private void doRequestSync(final boolean onlyRemoveNonExist) {
        synchronized (mRequestTask) {
            // The earlier job is asked to stop before a new one is submitted; it notices this only
            // at its next jc.isCancelled() check.
            cancelSync();
            mIsLoading = true;
            Log.v(TAG, "submit requestSync_impl");
            mLoadTask = mApplication.getLocationThreadPool().submit(new ThreadPool.Job<Integer>() {
                @Override
                public Integer run(ThreadPool.JobContext jc) {
                    // A one-element array lets requestSync_impl report whether any location entry
                    // was found; the job returns 1 or 0 from it.
                    boolean[] hasLocationEntry = new boolean[] { false };
                    Log.d(TAG, "requestSync_impl ++");
                    // getCurrentActivity can be null, in which case requestSync_impl returns at
                    // once and the job still completes normally.
                    requestSync_impl(jc, mApplication.getCurrentActivity(), new LocationUtils.UpdateCallback() {

                        @Override
                        public boolean onUpdate(ThreadPool.JobContext jc, LocationUtils.SmallItem[] items, int[] indice,
                                int groupType, int totalCount, Map<Integer, String> addrMap) {
                            return LocationUtils.writeToLocationProvider(jc, mApplication.getAndroidContext(), items, indice,
                                    groupType, totalCount, addrMap);
                        }

                    }, hasLocationEntry, onlyRemoveNonExist);
                    Log.v(TAG, "onFutureDone isCancelled=" + jc.isCancelled());
                    // A cancelled job leaves mIsLoading, the listener and the notice alone,
                    // because a newer job or cancelSync now owns them.
                    if (!jc.isCancelled()) mIsLoading = false;
                    if (!jc.isCancelled()) {
                        synchronized (LocationAlbumSet.this) {
                            if (mSyncListener != null) {
                                mSyncListener.onSyncDone(LocationAlbumSet.this, 0);
                                mSyncListener = null;
                            }
                        }
                        // notify on the main thread
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                Log.v(TAG, "onFutureDone notifyContentChanged");
                                notifyContentChanged();
                            }
                        });
                    }
                    Log.v(TAG, "requestSync_impl --");
                    return hasLocationEntry[0] ? 1 : 0;
                }
            });
            // Re-points the shared Future at this job, so any caller that already holds it follows
            // the new job.
            mRequestTask.setTask(mLoadTask);
        }
    }

    @Override
    public void setSortType(int type) {
        // Only records the type; nothing is re-sorted until the next reload.
        mSortType = type;
        mSortNotify = true;
    }

    public void requestSync_impl(ThreadPool.JobContext jc, Context context, LocationUtils.UpdateCallback callback, boolean[] hasLocationEntry, boolean onlyRemoveNonExist) {
        if(context == null) {
            Log.e(TAG, "requestSync failed, null context");
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        // Refreshing group addresses and checking the locale happen only in a full sync.
        if (!onlyRemoveNonExist) {
            LocationUtils.updateGroupAddress(context);
        }
        Log.v(TAG, "check isLocaleChanged");
        // Clearing the whole table makes the join below see every qualifying media row as RIGHT,
        // so all of them are regrouped under the new locale.
        if (!onlyRemoveNonExist && isLocaleChanged(context)) {
            Log.w(TAG, "locale was changed, clear location table and query later");
            // clear table
            LocationProviderHelper.clear(resolver);
            if (mLocationInfoUpdater != null) {
                mLocationInfoUpdater.synchronizedOnContentDirty();
            }
        }

        // Cancellation is checked between phases and inside each loop; each check returns without
        // any further writes.
        if (jc.isCancelled()) {
            Log.w(TAG, "requestSync jc cancel at isLocaleChanged");
            return;
        }

        String[] idDataOrientationProjection = new String[] {
                MediaStore.Images.Media._ID, MediaStore.MediaColumns.DATA, MediaStore.Images.Media.ORIENTATION
        };
        List<LocationUtils.SmallItem> smallItems = new ArrayList<LocationUtils.SmallItem>();
        List<Long> deleteItems = new ArrayList<Long>();
        Cursor mediaStoreCursor = null;
        Cursor locationProviderCursor = null;

        // Query DB location table
        Log.v(TAG, "query DB location / mediaStore");
        try {
            // both cursors are sorted by id as text so they can be joined
        	locationProviderCursor = 
        			resolver.query(LocationTable.CONTENT_URI, LocationTable.PROJECTION_ID_DATA_ORIENTATION,
        					null, null, "cast(_id as text) collate binary asc");

        	// Below API 29 the query itself drops rows without coordinates; at 29 and above
        	// coordinates are not filtered here and are read from each media item instead. On API
        	// 28, for example, the selection is "latitude is not null and longitude is not null
        	// and (media_type = 1 or media_type = 3 ) ".
        	String select = (Build.VERSION.SDK_INT >= 29 ? "" : "latitude is not null and longitude is not null and ") + "(media_type = 1 or media_type = 3 ) ";
            mediaStoreCursor = resolver.query(MediaStoreHelper.CONTENT_URI, MediaStoreHelper.PROJECTION, select, null, "cast(_id as text) collate binary asc");

            // join with DB location table, and remove the exist item, and found delete item
            Log.v(TAG, String.format(Locale.US, "join DB location (%s) / mediaStore (%s)",
                            locationProviderCursor != null ? ""+locationProviderCursor.getCount() : "null",
                            mediaStoreCursor != null ? ""+mediaStoreCursor.getCount() : "null"));
            if (locationProviderCursor != null && mediaStoreCursor != null) {
                // CursorJoiner compares the listed columns as strings, which is why both queries
                // sort by cast(_id as text). Because path and orientation are join columns too, a
                // row whose path or orientation changed yields a LEFT and a RIGHT, and so it is
                // deleted and re-added.
                CursorJoiner joiner = new CursorJoiner(locationProviderCursor, idDataOrientationProjection, mediaStoreCursor, idDataOrientationProjection);

                for (CursorJoiner.Result joinerResult : joiner) {
                    if (jc.isCancelled()) {
                        Log.w(TAG, "requestSync jc cancel at join DB");
                        return;
                    }
                    switch (joinerResult) {
                    // Rows present and unchanged on both sides are kept as they are.
                    case BOTH:
                        break;
                    case LEFT:
                        // delete invalid images in location table
                        deleteItems.add((long) locationProviderCursor.getInt(locationProviderCursor.
                                getColumnIndex("_id")));
                        break;
                    case RIGHT:
                        // In removal-only mode, new media are not added.
                        if (onlyRemoveNonExist) {
                            break;
                        }
                        LocationUtils.SmallItem item = new LocationUtils.SmallItem();
                        item.id = mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex("_id"));
                        String mPath = mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex("_data"));
                        item.lat = mediaStoreCursor.getDouble(mediaStoreCursor.getColumnIndex("latitude"));
                        item.lng = mediaStoreCursor.getDouble(mediaStoreCursor.getColumnIndex("longitude"));
                        int mediaType = mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex("media_type"));

                        // from API 29 on, read the location from the media item itself
                        if (Build.VERSION.SDK_INT >= 29) {
                            // A media_type of 1 maps to the local image path; any other value maps
                            // to the local video path.
                            MediaItem mediaItem = (MediaItem) mApplication.getDataManager().getMediaObject(mediaType == 1 ? LocalImage.ITEM_PATH.getChild(item.id) : LocalVideo.ITEM_PATH.getChild(item.id));
                            double[] latLong = new double[2];
                            mediaItem.getLatLong(latLong);
                            item.lat = latLong[0];
                            item.lng = latLong[1];
                        }
                        // Items without a valid location are never grouped; at API 29 and above,
                        // their id is first passed to writeToLocationProvider with null.
                        if (!EPhotoUtils.isValidLocation(item.lat, item.lng)) {
                            if (Build.VERSION.SDK_INT >= 29) {
                                ContentValues values = new ContentValues();
                                MediaStoreHelper.cursorValuesToContentValues(mediaStoreCursor, values);
                                LocationUtils.writeToLocationProvider(jc, mApplication.getAndroidContext(),
                                        item.id, null);
                            }
                            break;
                        }

                        if (EPhotoUtils.isBurstPattern(mPath)) {
                            // don't add burst shoot item to this album
                            break;
                        }

                        item.values = new ContentValues();
                        MediaStoreHelper.cursorValuesToContentValues(mediaStoreCursor, item.values);
                        // At API 29 and above, the coordinates read from the media item replace
                        // the media store's copies in the values that get written.
                        if (Build.VERSION.SDK_INT >= 29) {
                            item.values.put("latitude", item.lat);
                            item.values.put("longitude", item.lng);
                        }
                        smallItems.add(item);
                        break;
                    default:
                        break;
                    }
                }
            }
        } finally {
            Utils.closeSilently(locationProviderCursor);
            Utils.closeSilently(mediaStoreCursor);
        }
        // Stale rows are deleted in both modes; removal-only mode stops right after this.
        if (deleteItems.size() > 0) {
            LocationProviderHelper.delete(resolver, deleteItems);
            deleteItems.clear();
        }
        if (onlyRemoveNonExist) {
            return;
        }

        // Query location table with non-location mark
        Log.v(TAG, "query entry without location info from location table");
        Cursor noMarkCursor = null;
        try {
            // Rows already in the table but not yet grouped (_group_type=0) that have coordinates
            // are grouped again together with the new media items.
            noMarkCursor = resolver.query(LocationTable.CONTENT_URI, LocationTable.PROJECTION,
                                "_group_type=0 AND latitude IS NOT NULL AND longitude IS NOT NULL",
                                null, null);
            if (noMarkCursor != null && noMarkCursor.getCount() > 0) {
                while (noMarkCursor.moveToNext()) {
                    if (jc.isCancelled()) {
                        Log.w(TAG, "requestSync jc cancel at query no location from location table");
                        return;
                    }
                    int id = noMarkCursor.getInt(noMarkCursor.getColumnIndex("_id"));
                    double latitude = noMarkCursor.getDouble(noMarkCursor.getColumnIndex("latitude"));
                    double longitude = noMarkCursor.getDouble(noMarkCursor.getColumnIndex("longitude"));
                    LocationUtils.SmallItem item = new LocationUtils.SmallItem();
                    item.id = id;
                    item.lat = latitude;
                    item.lng = longitude;
                    item.values = new ContentValues();
                    MediaStoreHelper.cursorValuesToContentValues(noMarkCursor, item.values);
                    smallItems.add(item);
                }
            }
        } finally {
            Utils.closeSilently(noMarkCursor);
        }
        if (jc.isCancelled()) {
            Log.w(TAG, "requestSync jc cancel at query location table");
            return;
        }
        // sort the items before grouping them by location
        Collections.sort(smallItems);
        Log.v(TAG, "query group name (" + smallItems.size() +")");

        // group the items by location address and write them through the callback
        int[] reusedKeys;
        LocationUtils.SmallItem[] itemArray = smallItems.toArray(new LocationUtils.SmallItem[smallItems.size()]);
        // With no items, grouping is skipped, hasLocationEntry stays false and the job returns 0.
        if (itemArray.length > 0) {
            reusedKeys = new int[itemArray.length];
            // reusedKeys holds one int per item; a false result from groupByLocation ends the sync
            // at this point.
            if (!LocationUtils.groupByLocation(jc, context, itemArray, reusedKeys, callback,
                                LocationUtils.loadExistGroupName(context), hasLocationEntry)) {
                return;
            }
        }

        if (jc.isCancelled()) {
            Log.w(TAG, "requestSync jc cancel at query group name");
            return;
        }
    }

    @Override
    public int getAlbumType() {
        return 16777220;
    }

    /**
     * Compares the lower-cased bucket names in the default locale; descending order just swaps the
     * operands. For example, "Berlin" and "amsterdam" sort with amsterdam first when ascending.
     */
    private class NameComparator implements Comparator<BucketHelper.BucketEntry> {
        private final boolean mAscending;
        public NameComparator(boolean ascending) {
            mAscending = ascending;
        }

        @Override
        public int compare(BucketHelper.BucketEntry entry1, BucketHelper.BucketEntry entry2) {
            return mAscending ? entry1.bucketName.toLowerCase().compareTo(entry2.bucketName.toLowerCase())
                    : entry2.bucketName.toLowerCase().compareTo(entry1.bucketName.toLowerCase());
        }
    }
}
