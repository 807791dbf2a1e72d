package com.teltario.gallery.data;

import android.net.Uri;

/**
 * Base of every media set and item: its Path, a data version that grows on each change, and the
 * operations the item supports (a bit mask, see getSupportedOperations of the subclasses).
 * Media types: 1 unknown, 2 image, 4 video.
 */
public abstract class MediaObject {
    @SuppressWarnings("unused")
    private static final String TAG = "MediaObject";

    public static final long INVALID_DATA_VERSION = -1;

    public static final int MEDIA_TYPE_UNKNOWN = 1;
    public static final int MEDIA_TYPE_IMAGE = 2;
    public static final int MEDIA_TYPE_VIDEO = 4;

    // These are the bits returned from getCacheFlag() and getCacheStatus().
    public static final int CACHE_FLAG_NO = 0;
    public static final int CACHE_STATUS_NOT_CACHED = 0;

    private static long sVersionSerial = 0;

    protected long mDataVersion;

    protected final Path mPath;

    public MediaObject(Path path, long version) {
        path.setObject(this);
        mPath = path;
        mDataVersion = version;
    }

    public Path getPath() {
        return mPath;
    }

    public String getPathString() {
        return mPath.toString();
    }

    public int getSupportedOperations() {
        return 0;
    }

    public void delete() {
        throw new UnsupportedOperationException();
    }

    public void rotate(int degrees) {
        throw new UnsupportedOperationException();
    }

    public Uri getContentUri() {
        String className = getClass().getName();
        throw new UnsupportedOperationException(className);
    }

    public Uri getPlayUri() {
        throw new UnsupportedOperationException();
    }

    public int getMediaType() {
        return MEDIA_TYPE_UNKNOWN;
    }

    public MediaDetails getDetails() {
        return new MediaDetails();
    }

    public long getDataVersion() {
        return mDataVersion;
    }

    public int getCacheFlag() {
        return CACHE_FLAG_NO;
    }

    public int getCacheStatus() {
        throw new UnsupportedOperationException();
    }

    public long getCacheSize() {
        throw new UnsupportedOperationException();
    }

    public void cache(int flag) {
        throw new UnsupportedOperationException();
    }

    public static synchronized long nextVersionNumber() {
        return ++MediaObject.sVersionSerial;
    }
}
