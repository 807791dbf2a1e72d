/*
 * Presents tagged photos and videos as one album. Each page comes from a cursor that
 * TagFilterAdapter builds for the current tag key and sort order, and each row becomes a
 * LocalImage or LocalVideo object shared through DataManager. Three ChangeNotifiers watch the
 * media store, the tag tables and album covers. reload() checks them, bumps the data version and
 * clears the cached counts, and when the media store changed it also starts a background job that
 * updates tagged items against it. setDisplayTag() changes the key that later queries filter on.
 */
package com.teltario.gallery.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.provider.AlbumCover;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.provider.TagTypeTable;
import com.teltario.gallery.provider.TaggedItemProviderHelper;
import com.teltario.gallery.provider.TaggedItemTable;
import com.teltario.gallery.ui.TagFilterAdapter;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.gallery.util.SafUtils;
import com.teltario.gallery.util.ThreadPool;

import java.util.ArrayList;

public class LocalCategoryAlbum extends MediaSet {

    private static final String TAG = "LocalCatgegoryAlbum";

    private final EPhotoApp mApplication;
    private final ContentResolver mResolver;
    private final ChangeNotifier mNotifierMediaStore;
    private final ChangeNotifier mNotifierTag;
    private final ChangeNotifier mNotifierAlbumCover;
    /**
     * Background sync job from doRequestSync, kept so that a newer request can cancel the one
     * still pending.
     */
    private Future<Integer> mRemoveTask;
    private String mName;
    
    // for count cache
    private int mCachedCount = -1;
    /**
     * -1 marks the value as stale. reload() clears this count, but tagChangeReload() does not.
     */
    private int mCacheValidTypeCount = -1;
    
    private TagTypeTable.UniqueKey mTagKey = null; // this is null when default tag
    
    private final String kRootPath = Environment.getExternalStorageDirectory().toString();

    public LocalCategoryAlbum(Path path, EPhotoApp application) {
        super(path, nextVersionNumber());
        mApplication = application;
        mResolver = application.getContentResolver();

        //mTagKey should be null
        mTagKey = null;
        
        // set default name first
        mName = mApplication.getResources().getString(R.string.albums_name_category);    
        
        // Combine image and video content uri into uri array since we need to monitor both image and video
        Uri[] watchUri = new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI };
        // One notifier covers both image and video URIs, so a change to either marks the media
        // store dirty in reload().
        mNotifierMediaStore = new ChangeNotifier(LocalCategoryAlbum.this, watchUri, application);
        // Tag assignments and tag type definitions share one notifier, so a change to either is
        // handled as a tag change.
        mNotifierTag = new ChangeNotifier(LocalCategoryAlbum.this, new Uri[] { TaggedItemTable.CONTENT_URI, TagTypeTable.CONTENT_URI }, application);
        mNotifierAlbumCover = new ChangeNotifier(LocalCategoryAlbum.this, AlbumCover.CONTENT_URI, application);
    }

    /**
     * Mode 21 matches none of the explicit cases in the three-argument version, so the default
     * order is newest datetaken first, with ties broken by descending _media_store_id.
     */
    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        // default query order is sorted by datetaken order
        return getMediaItem(start, count, 21);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count, int sortAlbumMode) {
        // The method queries a content provider, and this check keeps it off the render thread.
        EPhotoUtils.assertNotInRenderThread();

        String orderClause = "";
        // Modes 20 and 29 sort by title, and 22 sorts oldest first. Any other value, including 21,
        // sorts newest first. The _media_store_id tiebreak gives rows with equal datetaken a fixed
        // order, so paging across separate queries with start neither skips nor repeats them.
        if (20 == sortAlbumMode)
            orderClause = "title DESC";
        else if (29 == sortAlbumMode)
            orderClause = "title ASC";
        else if (22 == sortAlbumMode)
            orderClause = "datetaken ASC, _media_store_id ASC";
        else
            orderClause = "datetaken DESC, _media_store_id DESC";

        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        final DataManager dataManager = mApplication.getDataManager();
        Cursor cursor = null;
        
        try {
            // Each call opens a new cursor and closes it in the finally block, so every page
            // re-runs the whole filtered query and then seeks to start.
            cursor = TagFilterAdapter.createAlbumCursor(mApplication.getAndroidContext(), mTagKey, orderClause);

            if (cursor == null) {
                Log.e(TAG, "query TaggedItemProviderHelper provider fail");
                return result;
            }

            // A count of zero or less returns an empty list, and so does a start past the last
            // row, because moveToPosition then returns false. Example: start 10 and count 5 over
            // 12 rows returns rows 10 and 11.
            if (count > 0 && cursor.moveToPosition(start)) {
                do {
                    int mediaId = cursor.getInt(cursor.getColumnIndex("_media_store_id"));
                    int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
                    // Only media_type 1, MediaStore's image type, counts as an image; every other
                    // value takes the video path.
                    boolean isImage = (1 == mediaType);
                    Path itemPath = (isImage) ? LocalImage.ITEM_PATH
                            : LocalVideo.ITEM_PATH;

                    // The child path is the image or video root plus the media store id, so the
                    // same id under the two roots names two different objects.
                    result.add(loadOrUpdateItem(itemPath.getChild(mediaId),
                            cursor, dataManager, mApplication, isImage));
                } while (result.size() < count && cursor.moveToNext());
            }  
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }        
        return result;
    }

    /**
     * Converts the current row into a MatrixCursor laid out as LocalImage or LocalVideo
     * PROJECTION. It then either refreshes the object already registered in DataManager for this
     * path or constructs a new one. The lookup and the creation both run under DataManager.LOCK,
     * so other code holding that lock cannot interleave with them.
     */
    @SuppressWarnings("deprecation")
    private static MediaItem loadOrUpdateItem(Path path, Cursor cursor, DataManager dataManager, EPhotoApp app,
            boolean isImage) {
        LocalMediaItem item = null;
        
        MatrixCursor dataCursor = null;
        try {
            dataCursor = MediaStoreHelper.createTaggedMediaStoreCursor(cursor, isImage,
                    LocalImage.PROJECTION, LocalVideo.PROJECTION);

            synchronized (DataManager.LOCK) {
            	// consider the same path but is not same image/video type item
                // ex : tag1.jpeg and tag1.mp4
                item = (LocalMediaItem) dataManager.peekMediaObject(path);
                if (item == null) {
                    if (isImage) {
                        item = new LocalImage(path, app, dataCursor);
                    } else {
                        item = new LocalVideo(path, app, dataCursor);
                    }
                } else {
                    item.updateContent(dataCursor);
                }
            }
        } finally {
            // Runs even when construction or updateContent throws.
            Utils.closeSilently(dataCursor);
        }
        return item;
    }
    
    @Override
    public int getMediaItemCount() {
        // The count is computed by loading items up to TaggedItemProviderHelper.size() through the
        // filtered cursor. It therefore follows the active tag key, and computing it builds or
        // refreshes every item once.
        if (mCachedCount == -1) {
            mCachedCount = getMediaItem(0, TaggedItemProviderHelper.size(mResolver)).size();
        }
        return mCachedCount;
    }
    
    public int getValidTagTypeCount() {
        // Stays cached until reload() finds any notifier dirty.
        if (mCacheValidTypeCount == -1) {
            mCacheValidTypeCount = TaggedItemProviderHelper.sizeOfValidTagTypes(mResolver);
        }
        return mCacheValidTypeCount;
    } 
    
    @Override
    public int getAlbumType() {
        return 35651588;
    }   

    /**
     * Always returns the fixed category string resource, whatever tag is on display.
     */
    @Override
    public String getName() {
        return mApplication.getResources().getString(R.string.albums_name_category);
    }

    @Override
    public long reload() {
        // All three notifiers are read before any branch, so short-circuit evaluation in the
        // condition below cannot skip any of them.
        boolean isMediaStoreDirty = mNotifierMediaStore.isDirty();
        boolean isTagDirty = mNotifierTag.isDirty();
        boolean isAlbumCoverDirty = mNotifierAlbumCover.isDirty();

        if (isMediaStoreDirty) {
            // Only media store changes start the background tag sync. Tag or cover changes just
            // bump the version and clear the counts.
            doRequestSync();
        }
        
        if (isMediaStoreDirty
                || isTagDirty
                || isAlbumCoverDirty
        ) {
            mDataVersion = nextVersionNumber();
            // mediaStore update will affect count 
            mCachedCount = -1;
            mCacheValidTypeCount = -1;
        }
        return mDataVersion;
    }
    
    // Syncs the tagged items with the media store in the background, dropping any pending sync
    private void doRequestSync() {
        if (mRemoveTask != null) {
            mRemoveTask.cancel();
        }
        mRemoveTask = mApplication.getThreadPool().submit(new ThreadPool.Job<Integer>() {
            @Override
            public Integer run(ThreadPool.JobContext jc) {
                TaggedItemProviderHelper.updateAllOnMediaStoreChanged(mResolver);
                // Callers ignore the job's result; the job is run for its update of the
                // tagged-item provider.
                return null;
            }
        });
    }
    
    /**
     * Lets callers force a new version without a notifier. Unlike reload(), it keeps
     * mCacheValidTypeCount and starts no sync.
     */
    public long tagChangeReload() {
        mDataVersion = nextVersionNumber();
        // tag update will also affect count 
        mCachedCount = -1;
        return mDataVersion;
    }

    /**
     * Maps the pair to mTagKey. Type cmd with name most gives the most-used-count key, and any
     * other cmd name gives null. Other types give a UniqueKey when TagTypeTable.Type.fromString
     * recognises the type, and null otherwise. Example: (most, cmd) gives the most-used key, and
     * (x, unknownType) gives null.
     */
    public void setDisplayTag(String tagName, String tagType) {
        TagTypeTable.Type t = null;
        if ("cmd".equals(tagType)
                && "most".equals(tagName)) {
            mTagKey = TagFilterAdapter.createMostUsedCountTagKey(mResolver);
        } else if (!"cmd".equals(tagType)) {
            t = TagTypeTable.Type.fromString(tagType);
            if (t != null)
                mTagKey = new TagTypeTable.UniqueKey(tagName, t);
            else
                mTagKey = null;
        } else {
            mTagKey = null;
        }
        // for debug
        Log.v(TAG, "setDisplayTag=" + mTagKey + " from " + tagName + "," + tagType);
        // t is still null for cmd types and for unrecognised types, so translateToDefault receives
        // a null type in those cases.
        mName = TagTypeTable.LocaleHelper.translateToDefault(tagName, t);
    }

    @Override
    public void delete() {
        // do not support for delete
    }

    @Override
    public int getEmptyIconImageResource() {
        return R.drawable.gallery_tag;
    }
}
