/*
 * Holds one row of the media store image table as a media item and carries out the operations on
 * it. Fields are filled by index from PROJECTION, either from a cursor the caller positions or by
 * querying the row by id. updateFromCursor reports whether a new row changed the path, time,
 * rotation, size or caption. Decoding runs as thread pool jobs built from the file path, while
 * delete and rotate act on the row. Enhancement data is read lazily from a provider and cached in
 * volatile fields, and an enhanced thumbnail can be made in the background and kept for later
 * checks.
 */
package com.teltario.gallery.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.BitmapUtils;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;

import java.io.File;

// LocalImage represents an image in the local storage.
public class LocalImage extends LocalMediaItem {
    private static final String TAG = "LocalImage";

    public static final Path ITEM_PATH = Path.fromString("/local/image/item");

    // Must preserve order between these indices and the order of the terms in
    // the following PROJECTION array.
    private static final int INDEX_ID = 0;
    private static final int INDEX_CAPTION = 1;
    private static final int INDEX_MIME_TYPE = 2;
    private static final int INDEX_LATITUDE = 3;
    private static final int INDEX_LONGITUDE = 4;
    private static final int INDEX_DATE_TAKEN = 5;
    private static final int INDEX_DATE_ADDED = 6;
    private static final int INDEX_DATE_MODIFIED = 7;
    private static final int INDEX_DATA = 8;
    private static final int INDEX_ORIENTATION = 9;
    private static final int INDEX_BUCKET_ID = 10;
    private static final int INDEX_SIZE = 11;
    private static final int INDEX_WIDTH = 12;
    private static final int INDEX_HEIGHT = 13;

    /**
     * LocalAllAlbum reads column 0 as the id, so _id must stay first. loadFromCursor reads only
     * columns 0 to 13; the two after them are carried in the query but not read here.
     */
    public static final String[] PROJECTION = {
            "_id",                  // 0
            "title",                // 1
            "mime_type",            // 2
            "latitude",             // 3
            "longitude",            // 4
            "datetaken",            // 5
            "date_added",           // 6
            "date_modified",        // 7
            "_data",                // 8
            "orientation",          // 9
            "bucket_id",            // 10
            "_size",                // 11
            "width",                // 12
            "height",               // 13
            // the rest of a media store row, as the tag tables' rows give it (MediaStoreHelper)
            "bucket_display_name",  // 14
            "description"           // 15
    };

    private final EPhotoApp mApplication;

    /**
     * Degrees from the orientation column; rotate writes the row, not this field.
     */
    public int rotation;

    // how well the image shows its people album's face, as the people table scores it
    private float mCoverValue;
    /**
     * The thumbnail fields are written on a pool thread by
     * preCacheEditEnhanceImageThumbnailIfNeeded; volatile makes those writes visible to threads
     * that read them without a lock.
     */
    private volatile com.teltario.gallery.enhancement.ImageEnhanceableInfo mEnhanceableInfo;
    private volatile boolean mEnhanceableInfoStored;
    private volatile Bitmap mEditEnhanceThumbnail;
    private volatile int mEditEnhanceThumbnailType;
    /**
     * Null until getPanoramaType first reads it.
     */
    private com.teltario.gallery.util.PanoramaUtils.PANORAMA_TYPE mPanoramaType;

    public LocalImage(Path path, EPhotoApp application, Cursor cursor) {
        super(path, nextVersionNumber());
        mApplication = application;
        loadFromCursor(cursor);
    }

    public void setCoverValue(float coverValue) {
        mCoverValue = coverValue;
    }

    public LocalImage(Path path, EPhotoApp application, int id) {
        super(path, nextVersionNumber());
        mApplication = application;
        ContentResolver resolver = mApplication.getContentResolver();
        Uri uri = Images.Media.EXTERNAL_CONTENT_URI;
        // Looks the row up by id with a bound argument.
        Cursor cursor = resolver.query(uri, PROJECTION, "_id=?",
                new String[] {String.valueOf(id)}, null);
        // A missing cursor or row throws, so the object is never left without loaded fields; the
        // finally block closes the cursor on both paths.
        if (cursor == null) {
            throw new RuntimeException("cannot get cursor for: " + path);
        }
        try {
            if (cursor.moveToNext()) {
                loadFromCursor(cursor);
            } else {
                throw new RuntimeException("cannot find data for: " + path);
            }
        } finally {
            cursor.close();
        }
    }

    private void loadFromCursor(Cursor cursor) {
        // Each index must match its column in PROJECTION.
        id = cursor.getInt(INDEX_ID);
        caption = cursor.getString(INDEX_CAPTION);
        mimeType = cursor.getString(INDEX_MIME_TYPE);
        latitude = cursor.getDouble(INDEX_LATITUDE);
        longitude = cursor.getDouble(INDEX_LONGITUDE);
        dateTakenInMs = cursor.getLong(INDEX_DATE_TAKEN);
        dateAddedInSec = cursor.getLong(INDEX_DATE_ADDED);
        dateModifiedInSec = cursor.getLong(INDEX_DATE_MODIFIED);
        filePath = cursor.getString(INDEX_DATA);
        rotation = cursor.getInt(INDEX_ORIENTATION);
        bucketId = cursor.getInt(INDEX_BUCKET_ID);
        fileSize = cursor.getLong(INDEX_SIZE);
        width = cursor.getInt(INDEX_WIDTH);
        height = cursor.getInt(INDEX_HEIGHT);
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        // The old values are kept to compare against after the row is reloaded.
        String oldPath = filePath;
        long oldModified = dateModifiedInSec;
        int oldRotation = rotation;
        long oldSize = fileSize;
        String oldCaption = caption;
        loadFromCursor(cursor);
        // True only when the new path is non-empty and the path, modified time, rotation or size
        // differs, or a non-null caption differs. E.g. a rotation going from 0 to 90 with all else
        // the same gives true, while a row with an empty path gives false whatever changed.
        return !Utils.isNullOrEmpty(filePath) && (!filePath.equals(oldPath)
                || oldModified != dateModifiedInSec || oldRotation != rotation
                || oldSize != fileSize || (caption != null && !caption.equals(oldCaption)));
    }

    @Override
    public Job<Bitmap> requestImage(int type) {
        // The file path and modified time are read now, so a request built before a later update
        // keeps the old values.
        return new LocalImageRequest(mApplication, mPath, dateModifiedInSec, type, filePath);
    }

    public static class LocalImageRequest extends ImageCacheRequest {
        private String mLocalFilePath;

        public LocalImageRequest(EPhotoApp application, Path path, long timeModified,
                int type, String localFilePath) {
            // The target size comes from the requested type.
            super(application, path, timeModified, type, MediaItem.getTargetSize(type));
            mLocalFilePath = localFilePath;
        }

        @Override
        public Bitmap onDecodeOriginal(JobContext jc, final int type, int targetSize) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks for full 32-bit colour rather than a smaller pixel format.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return DecodeUtils.decodeThumbnail(jc, mLocalFilePath, options, targetSize, type);
        }
    }

    @Override
    public Job<BitmapRegionDecoder> requestLargeImage() {
        return new LocalLargeImageRequest(filePath);
    }

    public static class LocalLargeImageRequest
            implements Job<BitmapRegionDecoder> {
        String mLocalFilePath;

        public LocalLargeImageRequest(String localFilePath) {
            mLocalFilePath = localFilePath;
        }

        @Override
        public BitmapRegionDecoder run(JobContext jc) {
            // The decoder is made when the job runs, from the path captured when the job was
            // built.
            return DecodeUtils.createBitmapRegionDecoder(jc, mLocalFilePath, false);
        }
    }

    /**
     * Operation bits: 1 delete, 2 rotate, 4 share, 8 crop, 0x10 show on map, 0x20 set as,
     * 0x40 full image, 0x200 edit, 0x400 info.
     */
    @Override
    public int getSupportedOperations() {
        // Delete, share, crop, info and set-as are always offered (0x42D); a non-GIF photo adds
        // rotate and edit for 0x62F, before the full-image and map bits are considered.
        int operation = 1 | 4 | 8 | 0x400 | 0x20;
        if (BitmapUtils.isSupportedByRegionDecoder(mimeType)) {
            operation |= 0x40;
        }
        // GIFs get neither rotate nor edit.
        if (!isGIF()) {
            operation |= 2 | 0x200;
        }
        // The map bit needs a valid latitude and longitude pair.
        if (Utils.isValidLocation(latitude, longitude)) {
            operation |= 0x10;
        }
        return operation;
    }

    public boolean isGIF() {
        return "image/gif".equalsIgnoreCase(mimeType);
    }

    /** The bucket of a burst shot (a camera burst file name); -1 for any other photo. */
    public int isInBurstFolder() {
        // The match is on the file path; a match returns the bucket id.
        return com.teltario.gallery.util.EPhotoUtils.isBurstPattern(filePath) ? bucketId : -1;
    }

    /** The bucket of a time-shift shot (its folder is named TimeMachine); -1 for any other photo. */
    public int isInTimeMachineFolder() {
        // A null path or a file with no parent folder gives -1. The folder name is lower-cased
        // with the ROOT locale so the test ignores case, and any name containing timemachine
        // matches, e.g. "MyTimeMachine2".
        File parent = filePath != null ? new File(filePath).getParentFile() : null;
        return parent != null && parent.getName().toLowerCase(java.util.Locale.ROOT).contains("timemachine")
                ? bucketId : -1;
    }

    @Override
    public void delete() {
        Utils.assertNotInRenderThread();
        Uri baseUri = Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = mApplication.getContentResolver();
        // Deletes by id from the image table; the file path is not used.
        contentResolver.delete(baseUri, "_id=?", new String[] {String.valueOf(id)});
    }

    @Override
    public void rotate(int degrees) {
        Utils.assertNotInRenderThread();
        Uri baseUri = Images.Media.EXTERNAL_CONTENT_URI;
        android.content.ContentValues values = new android.content.ContentValues();
        // This local shadows the field. E.g. 270 plus 180 gives 450 % 360 = 90, and 0 plus -90
        // gives -90, which the next line lifts to 270.
        int rotation = (this.rotation + degrees) % 360;
        if (rotation < 0) rotation += 360;
        values.put("orientation", rotation);
        // Only the row changes; the field keeps the old rotation until the row is read again
        // through loadFromCursor.
        mApplication.getContentResolver().update(baseUri, values, "_id=?",
                new String[] {String.valueOf(id)});
    }

    @Override
    public Uri getContentUri() {
        Uri baseUri = Images.Media.EXTERNAL_CONTENT_URI;
        // E.g. id 42 gives the images table uri with /42 appended.
        return baseUri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_IMAGE;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        // Adds the rotation under detail key 7.
        details.addDetail(7, Integer.valueOf(rotation));
        // Exif is read only from a JPEG whose path names an existing regular file.
        if (MIME_TYPE_JPEG.equals(mimeType) && filePath != null && new File(filePath).isFile()) {
            // ExifInterface returns incorrect values for photos in other format.
            // For example, the width and height of an webp images is always '0'.
            MediaDetails.extractExifInfo(details, filePath);
        }
        return details;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    /** The panorama type of the photo's XMP, read once. */
    public com.teltario.gallery.util.PanoramaUtils.PANORAMA_TYPE getPanoramaType() {
        // Cached once non-null; a null result is looked up again on the next call.
        if (mPanoramaType == null) {
            mPanoramaType = com.teltario.gallery.util.PanoramaUtils.getPhotoPanoramaType(filePath, rotation);
        }
        return mPanoramaType;
    }

    /** A wide colour gamut photo: its colour space is other than sRGB. */
    public boolean isWCG() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixels are allocated; the check runs again on each call.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // A null colour space counts as not wide gamut.
        return options.outColorSpace != null
                && !options.outColorSpace.equals(android.graphics.ColorSpace.get(android.graphics.ColorSpace.Named.SRGB));
    }

    /**
     * The photo's row of the image_enhancement table (read once, again when requery), and whether
     * the table has one; a photo that skips the check or has no row is open to nothing yet.
     */
    @Override
    public android.util.Pair<com.teltario.gallery.enhancement.ImageEnhanceableInfo, Boolean> getImageEnhanceableInfo(
            boolean requery) {
        // The cached info is used unless none is cached yet or requery is set.
        com.teltario.gallery.enhancement.ImageEnhanceableInfo info = mEnhanceableInfo;
        if (info == null || requery) {
            // When the check is skipped, no query runs and the info is treated as absent.
            info = com.teltario.gallery.enhancement.ImageEnhanceableInfo.skipImageEnhanceableCheck(this) ? null
                    : com.teltario.gallery.provider.ImageEnhanceProviderHelper.queryImageEnhanceableInfo(
                            mApplication.getContentResolver(), filePath);
            // The flag records whether the provider returned a row, before the fallback below
            // replaces a null.
            mEnhanceableInfoStored = info != null;
            // A missing info or the shared NONE one becomes a new info of type 0 with NONE's other
            // values, so the result is never null and never the shared NONE instance.
            if (info == null || info == com.teltario.gallery.enhancement.ImageEnhanceableInfo.NONE) {
                com.teltario.gallery.enhancement.ImageEnhanceableInfo none =
                        com.teltario.gallery.enhancement.ImageEnhanceableInfo.NONE;
                info = new com.teltario.gallery.enhancement.ImageEnhanceableInfo(0, none.getAutoExposureImageDiagram(),
                        none.getAutoExposureImageFaceDarkRatio(), none.getAppendedWideAnglePosition());
            }
            mEnhanceableInfo = info;
        }
        // The pair's flag is the stored one, also when the cached info is reused.
        return new android.util.Pair<>(info, mEnhanceableInfoStored);
    }

    /** Whether the enhanced thumbnail was made for an enhancement of that image type. */
    public boolean isEditEnhanceImageThumbnailAvailable(int imageType) {
        // The stored type is a bit mask: e.g. stored 3 and asked 2 gives 3 & 2 = 2, so true; asked
        // 4 gives 0, so false.
        return mEditEnhanceThumbnail != null && (mEditEnhanceThumbnailType & imageType) != 0;
    }

    /**
     * Makes the thumbnail with the photo's first edit enhancement applied, on the thread pool,
     * unless it is made already (or force); the listener gets it, or null when there is none.
     */
    public void preCacheEditEnhanceImageThumbnailIfNeeded(EPhotoApp app,
            com.teltario.microfilm.util.FutureListener<Bitmap> listener, boolean force) {
        // Reads the cached enhancement info, querying only when none is cached.
        final com.teltario.gallery.enhancement.ImageEnhanceableInfo info = getImageEnhanceableInfo(false).first;
        final com.teltario.gallery.enhancement.Enhancer enhancer =
                com.teltario.gallery.enhancement.EnhancerFactory.getEditEnhancer(info);
        // With no enhancer, or with a thumbnail already made for this type and no force, it
        // returns without calling the listener.
        if (enhancer == null || (!force && isEditEnhanceImageThumbnailAvailable(info.getEditEnhanceType()))) {
            return;
        }
        app.getThreadPool().submit(new Job<Bitmap>() {
            @Override
            public Bitmap run(JobContext jc) {
                // Runs the thumbnail request inline on this pool thread.
                Bitmap thumbnail = requestImage(TYPE_THUMBNAIL).run(jc);
                if (thumbnail == null || jc.isCancelled()) {
                    return null;
                }
                // The enhancer gets a mutable ARGB_8888 copy, so the decoded thumbnail itself is
                // not handed to it.
                Bitmap enhanced = enhancer.enhance(thumbnail.copy(Bitmap.Config.ARGB_8888, true));
                // A null result leaves any earlier thumbnail and type in place and reaches the
                // listener as null.
                if (enhanced != null) {
                    mEditEnhanceThumbnail = enhanced;
                    // The type is taken from the info read before the job was submitted.
                    mEditEnhanceThumbnailType = info.getEditEnhanceType();
                }
                return enhanced;
            }
        }, listener);
    }
}
