/*
 * Lists the images or the videos of one media-store bucket as a MediaSet. Every query goes to the
 * external image or video table, filtered by bucket_id. Each row becomes the item that DataManager
 * already holds for its path, refreshed from the row, or a new one made under DataManager.LOCK.
 * The item count and data version are cached; reload renews them only after the ChangeNotifier
 * marks the album dirty, and clearMediaStoreDirty renews them unconditionally. getMediaItemById
 * maps an ascending id list to items with a single range query.
 */
package com.teltario.gallery.data;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.util.MediaSetUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

// LocalAlbum lists all media items in one bucket on local storage.
// The media items need to be all images or all videos, but not both.
public class LocalAlbum extends MediaSet {
    private static final String TAG = "LocalAlbum";
    private static final String[] COUNT_PROJECTION = { "count(*)" };

    private static final int INVALID_COUNT = -1;
    private final String mWhereClause;
    private final String mOrderClause;
    private final Uri mBaseUri;
    private final String[] mProjection;

    private final EPhotoApp mApplication;
    private final ContentResolver mResolver;
    private final int mBucketId;
    private final String mName;
    private final boolean mIsImage;
    private final ChangeNotifier mNotifier;
    private final Path mItemPath;
    private final Set<String> mBucketFullPaths;
    /**
     * INVALID_COUNT (-1) means the count must be queried again on the next getMediaItemCount call.
     */
    private int mCachedCount = INVALID_COUNT;

    public LocalAlbum(Path path, EPhotoApp application, int bucketId,
            boolean isImage, String name, Set<String> bucketFullPaths) {
        super(path, nextVersionNumber());
        mApplication = application;
        mResolver = application.getContentResolver();
        mBucketId = bucketId;
        mName = getLocalizedName(application.getResources(), bucketId, name);
        mIsImage = isImage;
        // A null set of folder paths becomes an empty set, so getBucketFullPaths never returns
        // null.
        mBucketFullPaths = bucketFullPaths == null ? new HashSet<String>() : bucketFullPaths;

        if (isImage) {
            mWhereClause = "bucket_id = ?";
            mOrderClause = "datetaken DESC, _id DESC";
            mBaseUri = Images.Media.EXTERNAL_CONTENT_URI;
            mProjection = LocalImage.PROJECTION;
            mItemPath = LocalImage.ITEM_PATH;
        } else {
            mWhereClause = "bucket_id = ?";
            mOrderClause = "datetaken DESC, _id DESC";
            mBaseUri = Video.Media.EXTERNAL_CONTENT_URI;
            mProjection = LocalVideo.PROJECTION;
            mItemPath = LocalVideo.ITEM_PATH;
        }

        // The notifier watches the whole image or video table, not just this bucket. Any change
        // there marks the album dirty for the next reload.
        mNotifier = new ChangeNotifier(this, mBaseUri, application);
    }

    public int getBucketId() {
        return mBucketId;
    }

    public Set<String> getBucketFullPaths() {
        return mBucketFullPaths;
    }

    public boolean isImage() {
        return mIsImage;
    }

    @Override
    public Uri getContentUri() {
        if (mIsImage) {
            // The bucket id is added as a query parameter, so the returned URI names this album
            // rather than the whole table.
            return Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendQueryParameter("bucketId", String.valueOf(mBucketId)).build();
        } else {
            return Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendQueryParameter("bucketId", String.valueOf(mBucketId)).build();
        }
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        // Sort type 21 matches no special case in orderClause, so the default order is used:
        // newest taken first.
        return getMediaItem(start, count, 21);
    }

    /** Sort types: 20 title Z-A, 29 title A-Z, 22 oldest first, the others newest first. */
    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count, int sortType) {
        DataManager dataManager = mApplication.getDataManager();
        // The "limit" parameter carries an offset and a row count. For example, start 40 and count
        // 20 give "40,20", which is the 41st to 60th rows in the chosen order.
        Uri uri = mBaseUri.buildUpon()
                .appendQueryParameter("limit", start + "," + count).build();
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        Utils.assertNotInRenderThread();
        Cursor cursor = mResolver.query(
                uri, mProjection, mWhereClause,
                new String[]{String.valueOf(mBucketId)},
                orderClause(sortType));
        if (cursor == null) {
            android.util.Log.w(TAG, "query fail: " + uri);
            return list;
        }

        try {
            while (cursor.moveToNext()) {
                // The projection must put _id first, because the item path is built from column 0.
                int id = cursor.getInt(0);  // _id must be in the first column
                Path childPath = mItemPath.getChild(id);
                MediaItem item = loadOrUpdateItem(childPath, cursor,
                        dataManager, mApplication, mIsImage);
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Each order ends with _id, so rows with equal titles or dates keep a fixed order between
     * paged queries. This stops pages from repeating or skipping rows.
     */
    private String orderClause(int sortType) {
        switch (sortType) {
            case 20:
                return "title DESC, _id DESC";
            case 29:
                return "title ASC, _id ASC";
            case 22:
                return "datetaken ASC, _id ASC";
            default:
                return mOrderClause;
        }
    }

    private static MediaItem loadOrUpdateItem(Path path, Cursor cursor,
            DataManager dataManager, EPhotoApp app, boolean isImage) {
        // Peeking and creating under the same lock means two threads reading the same row cannot
        // make two objects for one path.
        synchronized (DataManager.LOCK) {
            LocalMediaItem item = (LocalMediaItem) dataManager.peekMediaObject(path);
            if (item == null) {
                if (isImage) {
                    item = new LocalImage(path, app, cursor);
                } else {
                    item = new LocalVideo(path, app, cursor);
                }
            } else {
                // An item that already exists is refreshed from the current row rather than
                // replaced, so anyone holding it sees the new values.
                item.updateContent(cursor);
            }
            return item;
        }
    }

    // The creation of MediaItems is done under the protection of DataManager.LOCK, so only
    // one item is made for each path.
    public static MediaItem[] getMediaItemById(EPhotoApp application, boolean isImage,
            ArrayList<Integer> ids) {
        // get the lower and upper bound of (path) id
        MediaItem[] result = new MediaItem[ids.size()];
        // Returning here avoids ids.get(0) on an empty list.
        if (ids.isEmpty()) return result;
        // The ids must be in ascending order, because the first and last entries are used as the
        // range bounds and the merge below walks both lists forward.
        int idLow = ids.get(0);
        int idHigh = ids.get(ids.size() - 1);

        // prepare the query parameters
        Uri baseUri;
        String[] projection;
        Path itemPath;
        if (isImage) {
            baseUri = Images.Media.EXTERNAL_CONTENT_URI;
            projection = LocalImage.PROJECTION;
            itemPath = LocalImage.ITEM_PATH;
        } else {
            baseUri = Video.Media.EXTERNAL_CONTENT_URI;
            projection = LocalVideo.PROJECTION;
            itemPath = LocalVideo.ITEM_PATH;
        }

        ContentResolver resolver = application.getContentResolver();
        DataManager dataManager = application.getDataManager();
        // One BETWEEN query sorted by _id is merged with the id list, instead of one query per id.
        Cursor cursor = resolver.query(baseUri, projection, "_id BETWEEN ? AND ?",
                new String[]{String.valueOf(idLow), String.valueOf(idHigh)},
                "_id");
        if (cursor == null) {
            android.util.Log.w(TAG, "query fail" + baseUri);
            return result;
        }
        try {
            int n = ids.size();
            int i = 0;

            while (i < n && cursor.moveToNext()) {
                int id = cursor.getInt(0);  // _id must be in the first column

                // Match id with the one on the ids list.
                if (ids.get(i) > id) {
                    continue;
                }

                // Ids with no row are stepped over, and their slots stay null. For example, with
                // ids [3, 6] and rows 3 and 7, row 7 moves i past 6 to the end, and the method
                // returns with result[1] null.
                while (ids.get(i) < id) {
                    if (++i >= n) {
                        return result;
                    }
                }

                Path childPath = itemPath.getChild(id);
                MediaItem item = loadOrUpdateItem(childPath, cursor, dataManager,
                        application, isImage);
                result[i] = item;
                ++i;
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    @Override
    public int getMediaItemCount() {
        if (mCachedCount == INVALID_COUNT) {
            Cursor cursor = mResolver.query(
                    mBaseUri, COUNT_PROJECTION, mWhereClause,
                    new String[]{String.valueOf(mBucketId)}, null);
            if (cursor == null) {
                android.util.Log.w(TAG, "query fail");
                // A failed query returns 0 without caching it, so the next call queries again.
                return 0;
            }
            try {
                // A count(*) query always yields one row. The assertion guards the read of column
                // 0.
                Utils.assertTrue(cursor.moveToNext());
                mCachedCount = cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }
        return mCachedCount;
    }

    @Override
    public String getName() {
        return mName;
    }

    /** A bucket album of the device: a local (4) album (1). */
    @Override
    public int getAlbumType() {
        // The result is 5.
        return 1 | 4;
    }

    @Override
    public long reload() {
        // The version and count change only when the notifier has seen a change. Callers compare
        // the returned version to decide whether to reload.
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            mCachedCount = INVALID_COUNT;
        }
        return mDataVersion;
    }

    @Override
    public void clearMediaStoreDirty() {
        // The album is read again on this reload whatever the notifier says.
        mCachedCount = INVALID_COUNT;
        mDataVersion = nextVersionNumber();
        mNotifier.clearDirty();
    }

    @Override
    public int getSupportedOperations() {
        return 1 | 4 | 0x400;
    }

    @Override
    public void delete() {
        Utils.assertNotInRenderThread();
        // All rows of the bucket are deleted from the same table the album reads, using the same
        // bucket_id filter.
        mResolver.delete(mBaseUri, mWhereClause,
                new String[]{String.valueOf(mBucketId)});
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    /** The name that the gallery gives its own folders (camera, screenshots, downloads). */
    public static String getLocalizedName(Resources res, int bucketId,
            String name) {
        // Camera, download and both screenshot buckets get the app's localized folder names. Every
        // other bucket keeps the name it was given.
        if (bucketId == MediaSetUtils.CAMERA_BUCKET_ID) {
            return res.getString(R.string.folder_camera);
        } else if (bucketId == MediaSetUtils.getDownloadBucketId()) {
            return res.getString(R.string.folder_download);
        } else if (bucketId == MediaSetUtils.getScreenshotBucketId()
                || bucketId == MediaSetUtils.getPicturesScreenshotBucketId()) {
            return res.getString(R.string.folder_screenshot);
        } else {
            return name;
        }
    }
}
