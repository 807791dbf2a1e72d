/*
 * Presents the images tagged with one face label as a media set, read from a smart-album provider
 * table. The displayed label is expanded lazily into a set of merged labels by getMergedLables,
 * and the paged item query, the count, the cover lookup and the cleanup job all filter on that
 * set. Reload bumps the data version, drops the cached count and re-reads the labels when either
 * change notifier is dirty or the album was flagged as manually changed. If an image path cannot
 * be resolved to a media item, doRequestSync starts a background job that deletes provider rows
 * for images missing from the media store. In debug mode, cover scores are read per item and added
 * to the album name.
 */
package com.teltario.gallery.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.provider.AlbumCover;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.provider.SmartAlbumProviderHelper;
import com.teltario.gallery.provider.SmartAlbumTable;
import com.teltario.gallery.provider.SmartFaceProviderHelper;
import com.teltario.gallery.provider.SmartLabelProviderHelper;
import com.teltario.gallery.provider.SmartLabelTable;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.gallery.util.ThreadPool;

import java.util.ArrayList;

public class SmartAlbum extends MediaSet {

    private static final String TAG = SmartAlbum.class.getSimpleName();

    private final EPhotoApp mApplication;
    private final ContentResolver mResolver;
    /**
     * Label id this album stands for; it keys the name lookup and the merged-label query, and it
     * is passed to every CoverItem built here.
     */
    private final int mDisplayedLabel;
    private String mName = null;
    /**
     * Cached result of queryMergedLabels, used only while mMergedLabelsValid is true; reload and
     * the cleanup job clear that flag.
     */
    private String[] mMergedLabels;
    private boolean mMergedLabelsValid = false;
    /**
     * -1 means the count is not known yet; reload and forceReload reset it so the next
     * getMediaItemCount queries again.
     */
    private int mCachedCount = -1;
    private static final Uri BASE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    private final ChangeNotifier mPeopleFaceNotifier;
    private final ChangeNotifier mMediaStoreNotifier;

    private boolean mIsFeatured = false;
    private boolean mIsManuallyChanged = false;
    private boolean mHasJustNotifiedByMediaStore = false;

    /**
     * Handle of the last cleanup job, kept so that a new request can cancel it first.
     */
    private Future<Integer> mLoadMediaStoreDataTask;

    private ArrayList<String> mRecommendedImageUris = new ArrayList<String>();
    private ArrayList<RectF> mRecommendedImageCrop = new ArrayList<RectF>();

    /**
     * Score of the last chosen cover, filled only in debug mode and shown in the name.
     */
    private float mBestCoverValue;
    private boolean mIsDebugMode;
    public SmartAlbum(Path path, EPhotoApp application, int mFaceID) {
        super(path, nextVersionNumber());
        mApplication = application;
        mResolver = application.getContentResolver();
        mDisplayedLabel = mFaceID;
        // Watches the smart album and label tables; the cleanup job's notifyChange on the smart
        // album table reaches this notifier.
        mPeopleFaceNotifier = new ChangeNotifier(this, new Uri[] {
                SmartAlbumTable.CONTENT_URI,
                SmartLabelTable.CONTENT_URI
        }, application);
        mMediaStoreNotifier = new ChangeNotifier(this, new Uri[]{
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }, application);
        // The media-store notifier starts cleared, while the people-face notifier keeps its
        // initial state.
        mMediaStoreNotifier.clearDirty();

        mIsDebugMode = SettingUtils.isDevelopPeopleCoverValue(mApplication.getAndroidContext());
    }

    @Override
    public int getSupportedOperations() {
        // Base operation flags; the map-view flag is added only when the device supports the
        // location map view.
        int ops = 1028;
        if (EPhotoUtils.isSupportLocationMapView()) {
            ops |= 16777216;
        }
        return ops;
    }

    @Override
    public String getName() {

        // Reads the label name from the first row for the displayed label, ordered by
        // original_label; if no row comes back, mName keeps its previous value, which starts as
        // null.
        Cursor print = null;
        try {
            print = SmartLabelProviderHelper.query(mResolver,
                    "original_label ASC limit 1",
                    mDisplayedLabel + "");
            if (print != null && print.getCount() > 0) {
                if (print.moveToFirst()) {
                    mName = print.getString(print.getColumnIndex("label_name"));
                    mName = mName == null ? "" : mName;
                    // Labels 1 and 2 get fixed names in place of the stored name.
                    if (mDisplayedLabel == 1) {
                        mName = "Passer";
                    }

                    if (mDisplayedLabel == 2) {
                        mName = "Noise";
                    }
                }
            }
        } finally {
            Utils.closeSilently(print);
        }

        // mName persists between calls, so the contains check stops the debug score from being
        // appended again when no row refreshed the name.
        if (mIsDebugMode && mName != null && !mName.contains(String.valueOf(mBestCoverValue)))
            mName += " " + mBestCoverValue;
        return mName;
    }

    @Override
    public int getMediaItemCount() {

        // The count is computed once and reused until reload or forceReload resets it to -1.
        if (mCachedCount == -1) {
            mCachedCount = getMediaItemCountLight();
        }
        return mCachedCount;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        // Order 21 maps in getMediaItemPaths to newest first by date taken, then by image id.
        return getMediaItem(start, count, 21);
    }

    public int getDisplayedLabel() {
        return mDisplayedLabel;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count, int order) {

        // Resolves one page of paths through the data manager; the consumer stores each item at
        // its own index in buf, so the result keeps query order.
        EPhotoUtils.assertNotInRenderThread();
        ArrayList<Path> items = getMediaItemPaths(order, start, count);
        int n = items.size();
        final MediaItem[] buf = new MediaItem[n];

        ItemConsumer consumer = new ItemConsumer() {
            @Override
            public void consume(int index, MediaItem item) {
                // Debug only: for each local image, reads its row under the merged labels and
                // stores its cover score. With labels {"5","9"} and id 42 the selection is
                // "(feature_label=5 OR feature_label=9) AND image_id=42".
                if (mIsDebugMode && item instanceof LocalImage) {
                    LocalImage localImage = (LocalImage) item;
                    String[] labels = getMergedLables();
                    if (labels != null && labels.length > 0) {
                        Cursor cursor = null;

                        try {
                            StringBuilder sb = new StringBuilder();
                            sb.append("(");
                            sb.append("feature_label");
                            sb.append("=");
                            sb.append(labels [0]);
                            for (int i = 1; i < labels.length; i++) {
                                sb.append(" OR ");
                                sb.append("feature_label");
                                sb.append("=");
                                sb.append(labels[i]);
                            }
                            sb.append(") AND ");
                            sb.append("image_id");
                            sb.append("=");
                            sb.append(localImage.id);

                            String selection = sb.toString();
                            cursor = SmartAlbumProviderHelper.query(mResolver, selection, null, null);
                            localImage.setCoverValue(getCoverValueFromCursor(cursor));
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            Utils.closeSilently(cursor);
                        }
                    }

                }
                buf[index] = item;
            }
        };
        mApplication.getDataManager().mapMediaItems(items, consumer, 0);
        ArrayList<MediaItem> result = new ArrayList<>();
        // The result stops at the first unresolved slot: for a page of 10 with index 3 empty, 3
        // items are returned and a cleanup is started.
        for (int i = 0; i < n; i++) {
            if (buf[i] == null) {
                // an item could not be loaded: stop here and resync with the media store
                doRequestSync();
                return result;
            } else {
                result.add(buf[i]);
            }
        }
        return result;
    }

    public ArrayList<Path> getMediaItemPaths(int order, int start, int count) {
        EPhotoUtils.assertNotInRenderThread();
        ContentResolver resolver = mApplication.getContentResolver();

        String sortOrder;
        // Maps the order code to a sort clause; unknown codes pass null and leave the ordering to
        // the provider.
        switch(order) {
            case 22:
                sortOrder = "datetaken ASC, image_id ASC";
                break;
            case 29:
                sortOrder = "title ASC";
                break;
            case 20:
                sortOrder = "title DESC";
                break;
            case 21:
            case 33:
                sortOrder = "datetaken DESC, image_id DESC";
                break;
            default:
                sortOrder = null;
                break;
        }

        Cursor cursor = null;
        ArrayList<Path> result = new ArrayList<>();

        // The raw-file setting is passed to the provider query, and the count query gets the same
        // setting, so paging and counting cover the same rows.
        boolean isRawFileDisplay = SettingUtils.isRawFileDisplay(mApplication.getAndroidContext());

        try {
            // get merged label of this SmartAlbum
            if (getMergedLables() != null && getMergedLables().length != 0) {
                cursor = SmartAlbumProviderHelper.query(resolver,
                        SmartAlbumTable.FEATURED_PROJECTION,
                        sortOrder,
                        getMergedLables(),
                        start,
                        count,
                        isRawFileDisplay);

                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Column 1 of the featured projection is read as the image id and becomes
                        // a child of the local image path.
                        int _id = cursor.getInt(1);
                        result.add(LocalImage.ITEM_PATH.getChild(_id));
                    }
                }
            }
        } finally {
            Utils.closeSilently(cursor);
        }

        return result;
    }

    public int getMediaItemCountLight() {
        EPhotoUtils.assertNotInRenderThread();
        ContentResolver resolver = mApplication.getContentResolver();
        Cursor cursor = null;

        boolean isRawFileDisplay = SettingUtils.isRawFileDisplay(mApplication.getAndroidContext());


        try {
            // Zero when there are no merged labels; otherwise the count is the row count of the
            // unpaged query, built with the same labels and raw-file setting as the paged one.
            if (getMergedLables() == null || getMergedLables().length == 0)
                return 0;

            cursor = SmartAlbumProviderHelper.query(resolver,
                    SmartAlbumTable.FEATURED_PROJECTION,
                    "datetaken DESC, image_id DESC",
                    getMergedLables(),
                    isRawFileDisplay);

            if (cursor != null && cursor.getCount() > 0)
                return cursor.getCount();
        } finally {
            Utils.closeSilently(cursor);
        }

        return 0;
    }

    @Override
    public long reload() {
        // Both notifiers are read before the test, so neither isDirty call is skipped by
        // short-circuiting.
        boolean peopleFaceIsDirty = mPeopleFaceNotifier.isDirty();
        boolean mediaStoreIsDirty = mMediaStoreNotifier.isDirty();
        if (peopleFaceIsDirty || mIsManuallyChanged || mediaStoreIsDirty) {
            // Any of the three triggers invalidates the labels and the count and bumps the
            // version; otherwise the old version is returned unchanged.
            mMergedLabelsValid = false;
            mDataVersion = nextVersionNumber();
            mCachedCount = -1;
            // The manual flag is used up by this reload.
            mIsManuallyChanged = false;
        }

        return mDataVersion;
    }

    private void doRequestSync() {
        // Cancels the earlier job so that this album has at most one pending cleanup.
        if (mLoadMediaStoreDataTask != null) {
            mLoadMediaStoreDataTask.cancel();
        }

        // The setting is read on the calling thread and captured for the job.
        final boolean isRawFileDisplayed = SettingUtils.isRawFileDisplay(mApplication.getAndroidContext());

        mLoadMediaStoreDataTask = mApplication.getSmartThreadPool().submit(
                new ThreadPool.Job<Integer>() {
                    public Integer run(ThreadPool.JobContext jc) {
                        ContentResolver resolver = mApplication.getAndroidContext().getContentResolver();
                        Cursor cursor = null;
                        if (getMergedLables() != null && getMergedLables().length != 0) {
                            try {
                                cursor = SmartAlbumProviderHelper.query(resolver,
                                        SmartAlbumTable.PROJECTION_ID_ONLY,
                                        null,
                                        getMergedLables(),
                                        isRawFileDisplayed);
                                if (cursor != null && cursor.getCount() > 0) {
                                    int cnt = 0;

                                    // For each image id in the album's rows, ids missing from the
                                    // media store are deleted from both the smart album and smart
                                    // face tables, and each deletion is counted.
                                    while (cursor.moveToNext()) {
                                        int idx = cursor.getColumnIndex("image_id");
                                        int image_id = cursor.getInt(idx);
                                        if (!MediaStoreHelper.contains(resolver, image_id)) {
                                            long id = image_id;
                                            SmartAlbumProviderHelper.delete(resolver, id);
                                            SmartFaceProviderHelper.delete(resolver, id);
                                            cnt++;
                                        }
                                    }

                                    // Observers are notified only when at least one row was
                                    // removed, and the merged labels are then re-read, because the
                                    // deletions may have changed them.
                                    if (cnt > 0) {
                                        resolver.notifyChange(SmartAlbumTable.CONTENT_URI, null);
                                        mMergedLabelsValid = false;
                                        getMergedLables();
                                    }
                                }
                            } finally {
                                Utils.closeSilently(cursor);
                            }
                        }
                        // The job's result is not used; the value only satisfies the Integer job
                        // type.
                        return null;
                    }
                });
    }

    @Override
    public CoverItem getCoverMediaItem() {
        Cursor album = null;
        Cursor media = null;
        Cursor media2 = null;

        boolean isRawFileDisplay = SettingUtils.isRawFileDisplay(mApplication.getAndroidContext());


        try {
            // Cover priority: the stamp manager's id, then a stored AlbumCover row, then the
            // newest image. validCover is set only for the stored row, so only that row can be
            // deleted as stale.
            long imageId = -1;
            boolean validCover = false;
            imageId = mApplication.getEPhotoStampManager().getCoverImageID(getPath());
            if (imageId == -1) {
                album = mResolver.query(AlbumCover.CONTENT_URI,
                        AlbumCover.PROJECTION_ALBUM,
                        "album_path =?",
                        new String[] {getPath().toString()},
                        null);

                if (album != null && album.moveToFirst()) {
                    imageId = album.getInt(album.getColumnIndex("cover_image_id"));
                    validCover = true;
                }
            }

            // check that the chosen cover still belongs to this album
            if (imageId != -1 && getMergedLables() != null && getMergedLables().length > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                sb.append("feature_label");
                sb.append("=");
                sb.append(getMergedLables() [0]);
                for (int i = 1; i < getMergedLables().length; i++) {
                    sb.append(" OR ");
                    sb.append("feature_label");
                    sb.append("=");
                    sb.append(getMergedLables() [i]);
                }
                sb.append(") AND ");

                sb.append("image_id");
                sb.append("=");
                sb.append(imageId);

                if (!isRawFileDisplay) {
                    sb.append(" AND ");

                    sb.append("image_file_path");
                    sb.append(" not like '%dng'");
                }

                String selection = sb.toString();

                media2 = SmartAlbumProviderHelper.query(mResolver, selection, null, null);
            }

            // A matching row yields the cover directly, though the CoverItem may be null if the
            // image cannot be resolved.
            if (media2 != null && media2.getCount() != 0) {
                CoverItem coverItem = getCoverItemFromCursor(media2);
                if (mIsDebugMode) {
                    mBestCoverValue = getCoverValueFromCursor(media2);
                }

                return coverItem;
            }

            // the stored cover is no longer part of this album
            if (validCover) {
                Log.v(TAG, "stored cover image id not exist, delete");

                mResolver.delete(AlbumCover.CONTENT_URI,
                        "album_path=?",
                        new String[]{getPath().toString()});
            }

            // get most recent one
            media = SmartAlbumProviderHelper.query(mResolver,
                    SmartAlbumTable.FEATURED_PROJECTION,
                    "datetaken DESC, image_id DESC limit 1",
                    getMergedLables(),
                    isRawFileDisplay);

            CoverItem coverItem = getCoverItemFromCursor(media);

            if (mIsDebugMode) {
                mBestCoverValue = getCoverValueFromCursor(media);
            }

            return coverItem;
        } finally {
            Utils.closeSilently(media2);
            Utils.closeSilently(media);
            Utils.closeSilently(album);
        }
    }

    private CoverItem getCoverItemFromCursor(Cursor data) {
        MediaItem coverMediaItem;
        CoverItem coverItem = null;

        // Uses only the first row; an image that cannot be resolved starts a cleanup and yields
        // null.
        if (data != null && data.getCount() > 0 && data.moveToFirst()) {
            ArrayList<Path> result = new ArrayList<>();
            String path = data.getString(data.getColumnIndex("image_file_path"));
            String face_rect = data.getString(data.getColumnIndex("face_rect"));
            int imgId = data.getInt(data.getColumnIndex("image_id"));
            result.add(LocalImage.ITEM_PATH.getChild(imgId));

            final MediaItem[] buf = new MediaItem[1];

            ItemConsumer consumer = new ItemConsumer() {
                @Override
                public void consume(int index, MediaItem item) {
                    buf[index] = item;
                }
            };
            mApplication.getDataManager().mapMediaItems(result, consumer, 0);
            // face_rect is parsed from its flattened string form; Rect.unflattenFromString returns
            // null when the text does not match that form.
            Rect faceRect = Rect.unflattenFromString(face_rect);


            if (buf[0] == null) {
                doRequestSync();
            } else {
                coverMediaItem = buf[0];
                // The cover is tagged with the current data version, so callers can tell which
                // reload it belongs to.
                coverItem = new CoverItem(path, mDataVersion, faceRect, coverMediaItem, mDisplayedLabel);
            }
        }

        return coverItem;
    }

    private float getCoverValueFromCursor(Cursor cursor) {
        float coverValue = 0;
        // Returns 0 for a null or empty cursor; otherwise the provider computes the score from the
        // first row's id, path and face rectangle.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            String path = cursor.getString(cursor.getColumnIndex("image_file_path"));
            String face_rect = cursor.getString(cursor.getColumnIndex("face_rect"));
            int imgId = cursor.getInt(cursor.getColumnIndex("image_id"));
            coverValue = SmartFaceProviderHelper.getCover(mResolver, imgId, path, face_rect);
        }
        return coverValue;
    }

    @Override
    public Uri getContentUri() {
        return BASE_URI;
    }

    /**
     * The flag is read and cleared by the next reload.
     */
    public void setManuallyChanged(boolean isManuallyChanged) {
        mIsManuallyChanged = isManuallyChanged;
    }


    public long forceReload() {
        // Unlike reload, this path always bumps the version and notifies listeners, but it keeps
        // the cached merged labels.
        notifyContentChanged();
        mDataVersion = nextVersionNumber();
        mCachedCount = -1;
        return mDataVersion;
    }

    public String[] getMergedLables() {
        // The lookup runs once per invalidation, and a null or empty result is cached too, which
        // is why callers check for both before querying.
        if (!mMergedLabelsValid) {
            mMergedLabels = SmartLabelProviderHelper.queryMergedLabels(mResolver, mDisplayedLabel);
            mMergedLabelsValid = true;
        }
        return mMergedLabels;
    }

    @Override
    public int getAlbumType() {
        return 34078724;
    }
}
