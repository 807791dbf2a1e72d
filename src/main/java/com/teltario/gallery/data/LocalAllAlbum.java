/*
 * Pages through one media store table, images or videos, as media items, optionally limited to a
 * set of bucket ids. The where clause is fixed at construction from the target buckets.
 * getMediaItem queries one page at a time and reuses the item objects the DataManager already
 * holds, updating them from the new row. getMediaItemCount caches a count(*) result, and reload
 * drops that count and takes a new version when the ChangeNotifier on the table reports a change.
 */
package com.teltario.gallery.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.util.EPhotoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Every image (or every video) of the device in one album, newest first; with target bucket ids,
 * only the items of those buckets. The timeline merges one of each.
 */
public class LocalAllAlbum extends MediaSet {
    private static final String TAG = "LocalAllAlbum";
    private static final String[] COUNT_PROJECTION = { "count(*)" };
    /**
     * Marks the count as not yet known; a real count is never negative.
     */
    private static final int INVALID_COUNT = -1;

    private final EPhotoApp mApplication;
    private final ContentResolver mResolver;
    private final boolean mIsImage;
    private final Uri mBaseUri;
    private final String[] mProjection;
    private final Path mItemPath;
    private final String mWhereClause;
    private final ChangeNotifier mNotifier;
    /**
     * Filled by getMediaItemCount and reset by reload.
     */
    private int mCachedCount = INVALID_COUNT;

    public LocalAllAlbum(Path path, EPhotoApp application, boolean isImage,
            ArrayList<Integer> targetBucketIds) {
        super(path, nextVersionNumber());
        mApplication = application;
        mResolver = application.getContentResolver();
        mIsImage = isImage;
        mBaseUri = isImage ? Images.Media.EXTERNAL_CONTENT_URI : Video.Media.EXTERNAL_CONTENT_URI;
        mProjection = isImage ? LocalImage.PROJECTION : LocalVideo.PROJECTION;
        mItemPath = isImage ? LocalImage.ITEM_PATH : LocalVideo.ITEM_PATH;
        // No base selection is passed, so the clause is either null, meaning every row, or just
        // the bucket list.
        mWhereClause = getSelection(application.getAndroidContext(), null, targetBucketIds);
        mNotifier = new ChangeNotifier(this, mBaseUri, application);
    }

    /** The selection, limited to the target buckets when there are any (null: no limit). */
    public static String getSelection(Context context, String selection, List<Integer> targetBucketIds) {
        // Null or empty ids leave the selection unchanged, and that selection may itself be null.
        if (targetBucketIds == null || targetBucketIds.isEmpty()) {
            return selection;
        }
        // E.g. ids 3 and 7 give "bucket_id IN (3,7)"; with selection "a=1" the result is "(a=1)
        // AND bucket_id IN (3,7)". The parentheses keep an OR inside the selection from binding to
        // the bucket test.
        String buckets = "bucket_id IN (" + TextUtils.join(",", targetBucketIds) + ")";
        return selection == null ? buckets : "(" + selection + ") AND " + buckets;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return getMediaItem(start, count, 21);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count, int sortType) {
        DataManager dataManager = mApplication.getDataManager();
        // The page is requested through the uri's limit parameter as "start,count", e.g. start 40
        // and count 20 give limit=40,20.
        Uri uri = mBaseUri.buildUpon()
                .appendQueryParameter("limit", start + "," + count).build();
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        // The query blocks, so it must stay off the render thread.
        Utils.assertNotInRenderThread();
        Cursor cursor = mResolver.query(uri, mProjection, mWhereClause, null,
                EPhotoUtils.getItemOrderClause(sortType));
        // A failed query yields an empty page, not an error.
        if (cursor == null) {
            Log.w(TAG, "query fail: " + uri);
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);  // _id must be in the first column
                Path childPath = mItemPath.getChild(id);
                // Holding the lock across the peek and the creation keeps another thread from
                // adding an item at the same path in between.
                synchronized (DataManager.LOCK) {
                    LocalMediaItem item = (LocalMediaItem) dataManager.peekMediaObject(childPath);
                    if (item == null) {
                        // The cursor sits on the current row, whose columns follow the PROJECTION
                        // order the item reads by index.
                        item = mIsImage ? new LocalImage(childPath, mApplication, cursor)
                                : new LocalVideo(childPath, mApplication, cursor);
                    } else {
                        item.updateContent(cursor);
                    }
                    list.add(item);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    @Override
    public int getMediaItemCount() {
        if (mCachedCount == INVALID_COUNT) {
            Cursor cursor = mResolver.query(mBaseUri, COUNT_PROJECTION, mWhereClause, null, null);
            // A failed query returns 0 without caching it, so the next call queries again.
            if (cursor == null) {
                Log.w(TAG, "query fail");
                return 0;
            }
            try {
                // An empty result counts as 0.
                mCachedCount = cursor.moveToNext() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        }
        return mCachedCount;
    }

    /** The name of all the photos (the timeline shows it as its title). */
    @Override
    public String getName() {
        return mApplication.getResources().getString(R.string.menu_all_photos);
    }

    /** A local (4) album (1). */
    @Override
    public int getAlbumType() {
        return 1 | 4;
    }

    @Override
    public long reload() {
        // Only a change on the table moves the version; the count is dropped so the next
        // getMediaItemCount queries again.
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            mCachedCount = INVALID_COUNT;
        }
        return mDataVersion;
    }
}
