/*
 * Holds the media-store fields that local images and videos share, and answers the MediaItem
 * queries (dates, name, location, size, details) directly from them. Subclasses fill the fields
 * from a cursor row through updateFromCursor. updateContent takes a new data version only when
 * that call reports a change. The nested ImageCacheRequest job reads a thumbnail from the image
 * cache service; on a miss it calls the subclass's onDecodeOriginal and stores the JPEG-compressed
 * result under the same path, modification time and type.
 */
package com.teltario.gallery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.provider.LocationProviderHelper;

import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;

//
// LocalMediaItem is an abstract class captures those common fields
// in LocalImage and LocalVideo.
//
public abstract class LocalMediaItem extends MediaItem {

    @SuppressWarnings("unused")
    private static final String TAG = "LocalMediaItem";

    // database fields
    public int id;
    public String caption;
    public String mimeType;
    public long fileSize;
    /**
     * Both coordinates start at INVALID_LATLNG. getLocationGroupName and getDetails treat the item
     * as having no location only while both still hold that value.
     */
    public double latitude = INVALID_LATLNG;
    public double longitude = INVALID_LATLNG;
    public long dateTakenInMs;
    public long dateAddedInSec;
    public long dateModifiedInSec;
    public String filePath;
    public int bucketId;
    public int width;
    public int height;

    public LocalMediaItem(Path path, long version) {
        super(path, version);
    }

    @Override
    public long getDateInMs() {
        return dateTakenInMs;
    }

    /** The date taken, else (a file that has none) the date it was last changed. */
    @Override
    public long getDisplayDateInMs() {
        // A taken date of zero or below falls back to the modification time, converted from
        // seconds to milliseconds; for example, dateTakenInMs 0 and dateModifiedInSec 12 give
        // 12000.
        return dateTakenInMs > 0 ? dateTakenInMs : dateModifiedInSec * 1000;
    }

    @Override
    public String getName() {
        return caption;
    }

    @Override
    public void getLatLong(double[] latLong) {
        latLong[0] = latitude;
        latLong[1] = longitude;
    }

    /**
     * Copies a cursor row into the fields and returns whether the row counts as new content;
     * updateContent uses that result to decide on a new version.
     */
    abstract protected boolean updateFromCursor(Cursor cursor);

    /**
     * The name of the place group the location scan put this item in: "" when the item has no
     * location, null when it has one that no scan has named yet.
     */
    public String getLocationGroupName() {
        // With no location the lookup is skipped, and the empty string keeps this case apart from
        // the null of a location that has no name yet.
        if (latitude == INVALID_LATLNG && longitude == INVALID_LATLNG) {
            return "";
        }
        // Looks up this item's row by media id through the application-wide content resolver; a
        // missing row gives null.
        ContentValues info = LocationProviderHelper.find(
                EPhotoAppImpl.getAppContext().getContentResolver(), id);
        return info == null ? null : info.getAsString("_group_name");
    }

    public int getBucketId() {
        return bucketId;
    }

    @Override
    public long getItemId() {
        return id;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    public void updateContent(Cursor cursor) {
        if (updateFromCursor(cursor)) {
            // An unchanged row keeps its old version number, so comparisons against that version
            // see no change.
            mDataVersion = nextVersionNumber();
        }
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        // The file path, caption and display date are always added on top of the superclass's
        // details. Dimensions are added only when both are positive, location only when either
        // coordinate is set, and size only when it is positive.
        details.addDetail(200, filePath);
        details.addDetail(1, caption);
        details.addDetail(3, getDisplayDateInMs());
        if (width > 0 && height > 0) {
            details.addDetail(5, width);
            details.addDetail(6, height);
        }
        if (latitude != INVALID_LATLNG || longitude != INVALID_LATLNG) {
            details.addDetail(4, new double[] {latitude, longitude});
        }
        if (fileSize > 0) details.addDetail(10, fileSize);
        details.addDetail(9, mimeType);
        return details;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public long getSize() {
        return fileSize;
    }

    /**
     * A thumbnail of the item: the one kept in the image cache, else one decoded now (and then
     * kept). A cancelled job or an unreadable file gives null.
     */
    public abstract static class ImageCacheRequest implements Job<Bitmap> {
        private final EPhotoApp mApplication;
        private final Path mPath;
        private final int mType;
        private final int mTargetSize;
        /**
         * Path, type and modification time together form the cache key, so a file with a newer
         * modification time misses the old entry and is decoded again.
         */
        private final long mTimeModified;

        public ImageCacheRequest(EPhotoApp application, Path path,
                long timeModified, int type, int targetSize) {
            mApplication = application;
            mPath = path;
            mType = type;
            mTargetSize = targetSize;
            mTimeModified = timeModified;
        }

        @Override
        public Bitmap run(JobContext jc) {
            ImageCacheService cacheService = mApplication.getImageCacheService();
            byte[] data = cacheService.getImageData(mPath, mTimeModified, mType);
            if (jc.isCancelled()) return null;
            if (data != null) {
                Bitmap bitmap = DecodeUtils.decode(jc, data, 0, data.length,
                        new BitmapFactory.Options());
                // A cached entry that fails to decode falls through to decoding the original,
                // unless the job was cancelled in the meantime.
                if (bitmap != null || jc.isCancelled()) return bitmap;
            }
            Bitmap bitmap = onDecodeOriginal(jc, mType, mTargetSize);
            if (jc.isCancelled() || bitmap == null) return null;

            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Stores the fresh thumbnail as JPEG at CACHED_IMAGE_QUALITY under the same key, so
            // the next request for this path, time and type is served from the cache.
            bitmap.compress(Bitmap.CompressFormat.JPEG, CACHED_IMAGE_QUALITY, out);
            cacheService.putImageData(mPath, mTimeModified, mType, out.toByteArray());
            return bitmap;
        }

        /**
         * Decodes a bitmap from the original media for the given type and target size; returns
         * null when decoding fails or the job is cancelled.
         */
        public abstract Bitmap onDecodeOriginal(JobContext jc, int type, int targetSize);
    }
}
