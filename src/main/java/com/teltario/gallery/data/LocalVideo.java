/*
 * Represents one media-store video. Its fields are filled from a row whose columns are read by
 * fixed positions in PROJECTION, taken either from a cursor the caller already holds or from a
 * query on the external video table for one id. updateFromCursor reloads the row and reports a
 * change only when the path, modification time or size differ. Thumbnails come through
 * LocalVideoRequest: on a cache miss it grabs a frame with MediaMetadataRetriever and scales it so
 * its longer side fits the target size. Deletion and the content URI both address the row by id in
 * the external video table.
 */
package com.teltario.gallery.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore.Video;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;

// LocalVideo represents a video in the local storage.
public class LocalVideo extends LocalMediaItem {
    private static final String TAG = "LocalVideo";
    public static final Path ITEM_PATH = Path.fromString("/local/video/item");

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
    private static final int INDEX_DURATION = 9;
    private static final int INDEX_BUCKET_ID = 10;
    private static final int INDEX_SIZE = 11;
    private static final int INDEX_RESOLUTION = 12;

    /**
     * loadFromCursor reads only up to resolution. Any column read by index must keep its INDEX_
     * constant in step with its position here.
     */
    public static final String[] PROJECTION = new String[] {
            "_id",
            "title",
            "mime_type",
            "latitude",
            "longitude",
            "datetaken",
            "date_added",
            "date_modified",
            "_data",
            "duration",
            "bucket_id",
            "_size",
            "resolution",
            // the rest of a media store row, as the tag tables' rows give it (MediaStoreHelper)
            "_display_name",
            "bucket_display_name",
            "description",
    };

    private final EPhotoApp mApplication;

    /**
     * Whole seconds: loadFromCursor divides the stored milliseconds by 1000, so 2500 ms becomes 2.
     */
    public int durationInSec;
    // -1 until judged, then 1 for a slow-motion video, else 0 (SmvUtil)
    private volatile int mSlowMotion = -1;

    public LocalVideo(Path path, EPhotoApp application, Cursor cursor) {
        super(path, nextVersionNumber());
        mApplication = application;
        loadFromCursor(cursor);
    }

    /**
     * Queries the external video table for the single row with this id. A null cursor or a missing
     * row throws, and the cursor is closed on every path.
     */
    public LocalVideo(Path path, EPhotoApp context, int id) {
        super(path, nextVersionNumber());
        mApplication = context;
        ContentResolver resolver = mApplication.getContentResolver();
        Uri uri = Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(uri, PROJECTION, "_id=?",
                new String[] {String.valueOf(id)}, null);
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

    /** -1 while not judged; judge true reads the file's frame rate first. */
    public int isSlowMotionVideo(boolean judge) {
        // volatile makes a stored 0 or 1 visible to other threads. With judge false, an unjudged
        // video returns -1 without reading the file.
        if (judge && mSlowMotion == -1) {
            mSlowMotion = com.teltario.gallery.util.SmvUtil.isSlowMotionVideo(
                    com.teltario.gallery.util.SmvUtil.parseVideoFPS(filePath)) ? 1 : 0;
        }
        return mSlowMotion;
    }

    private void loadFromCursor(Cursor cursor) {
        id = cursor.getInt(INDEX_ID);
        caption = cursor.getString(INDEX_CAPTION);
        mimeType = cursor.getString(INDEX_MIME_TYPE);
        latitude = cursor.getDouble(INDEX_LATITUDE);
        longitude = cursor.getDouble(INDEX_LONGITUDE);
        dateTakenInMs = cursor.getLong(INDEX_DATE_TAKEN);
        dateAddedInSec = cursor.getLong(INDEX_DATE_ADDED);
        dateModifiedInSec = cursor.getLong(INDEX_DATE_MODIFIED);
        filePath = cursor.getString(INDEX_DATA);
        durationInSec = cursor.getInt(INDEX_DURATION) / 1000;
        bucketId = cursor.getInt(INDEX_BUCKET_ID);
        fileSize = cursor.getLong(INDEX_SIZE);
        // Width and height are left unchanged when the resolution string is null or malformed.
        parseResolution(cursor.getString(INDEX_RESOLUTION));
    }

    private void parseResolution(String resolution) {
        if (resolution == null) return;
        // Expects WIDTHxHEIGHT and splits at the first x; for example, 1920x1080 gives width 1920
        // and height 1080.
        int m = resolution.indexOf('x');
        if (m == -1) return;
        try {
            int w = Integer.parseInt(resolution.substring(0, m));
            int h = Integer.parseInt(resolution.substring(m + 1));
            // Both fields are set only after both numbers parse, so a string such as 640xabc
            // leaves both unchanged.
            width = w;
            height = h;
        } catch (Throwable t) {
            android.util.Log.w(TAG, t);
        }
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        String oldPath = filePath;
        long oldModified = dateModifiedInSec;
        long oldSize = fileSize;
        loadFromCursor(cursor);
        // Counts as a change only when the new path is non-empty and the path, modification time
        // or size differs from before. Other columns, such as the title, are still loaded but do
        // not count as a change by themselves.
        return !Utils.isNullOrEmpty(filePath) && (!filePath.equals(oldPath)
                || oldModified != dateModifiedInSec || oldSize != fileSize);
    }

    @Override
    public Job<Bitmap> requestImage(int type) {
        // The modification time passed here becomes part of the cache key, so an edited file
        // misses its old cached thumbnails.
        return new LocalVideoRequest(mApplication, getPath(), dateModifiedInSec, type, filePath);
    }

    public static class LocalVideoRequest extends ImageCacheRequest {
        private String mLocalFilePath;

        public LocalVideoRequest(EPhotoApp application, Path path, long timeModified,
                int type, String localFilePath) {
            // The target size is derived from the thumbnail type by MediaItem.getTargetSize.
            super(application, path, timeModified, type, MediaItem.getTargetSize(type));
            mLocalFilePath = localFilePath;
        }

        @Override
        public Bitmap onDecodeOriginal(JobContext jc, int type, int targetSize) {
            Bitmap bitmap = createVideoThumbnail(mLocalFilePath);
            if (bitmap == null || jc.isCancelled()) return null;
            // Only a frame larger than the target is scaled, keeping the aspect ratio; for
            // example, a 1920x1080 frame with target 640 gives scale 1/3 and 640x360. Each side is
            // kept at least 1 so a very thin frame cannot round to zero.
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (side > targetSize) {
                float scale = (float) targetSize / side;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                // createScaledBitmap can return the same bitmap, so the source is recycled only
                // when a new one was made.
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            }
            return bitmap;
        }
    }

    /** A frame from the middle of the video; null when the file gives none. */
    public static Bitmap createVideoThumbnail(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            return retriever.getFrameAtTime(-1);
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
            android.util.Log.w(TAG, "no frame in " + filePath, ex);
            return null;
        } finally {
            try {
                // The retriever is released whether or not a frame was obtained, and a failure
                // while releasing does not replace the frame or null already chosen.
                retriever.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
            }
        }
    }

    @Override
    public int getSupportedOperations() {
        int operation = 1 | 4 | 0x80 | 0x400;
        // An extra operation flag is offered only when the coordinates form a valid location.
        if (Utils.isValidLocation(latitude, longitude)) {
            operation |= 0x10;
        }
        return operation;
    }

    @Override
    public void delete() {
        // Deletion goes through the content resolver, and the assertion requires that it not run
        // on the render thread.
        Utils.assertNotInRenderThread();
        Uri baseUri = Video.Media.EXTERNAL_CONTENT_URI;
        mApplication.getContentResolver().delete(baseUri, "_id=?",
                new String[] {String.valueOf(id)});
    }

    @Override
    public void rotate(int degrees) {
        // TODO
    }

    @Override
    public Uri getContentUri() {
        Uri baseUri = Video.Media.EXTERNAL_CONTENT_URI;
        // Appends the id to the external video table URI. That URI's path contains /video/, so
        // findPathByUri maps it back to this item's path.
        return baseUri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public Uri getPlayUri() {
        // Playback uses the same media-store URI as the content URI.
        return getContentUri();
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_VIDEO;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        int s = durationInSec;
        // Duration is added to the details only when it is at least one whole second.
        if (s > 0) {
            details.addDetail(8, s);
        }
        return details;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
