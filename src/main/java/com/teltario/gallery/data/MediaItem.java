package com.teltario.gallery.data;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;

import com.teltario.gallery.util.ThreadPool.Job;

/**
 * One photo or video. Thumbnails come from requestImage(type): 1 a thumbnail, 2 a micro
 * thumbnail, any other type (covers, face scans, icons) a micro thumbnail too.
 */
public abstract class MediaItem extends MediaObject {
    // NOTE: These type numbers are stored in the image cache, so it should not
    // not be changed without resetting the cache.
    public static final int TYPE_THUMBNAIL = 1;
    public static final int TYPE_MICROTHUMBNAIL = 2;

    public static final int CACHED_IMAGE_QUALITY = 95;

    public static final int IMAGE_READY = 0;
    public static final int IMAGE_WAIT = 1;
    public static final int IMAGE_ERROR = -1;

    public static final String MIME_TYPE_JPEG = "image/jpeg";

    public static final int MAX_PANORAMA_SIZE = 4096;

    private static final int BYTESBUFFE_POOL_SIZE = 4;
    private static final int BYTESBUFFER_SIZE = 200 * 1024;

    public static int sMicrothumbnailTargetSize = 200;
    public static int sThumbnailTargetSize = 640;
    private static final BytesBufferPool sMicroThumbBufferPool =
            new BytesBufferPool(BYTESBUFFE_POOL_SIZE, BYTESBUFFER_SIZE);

    // TODO: fix default value for latlng and change this.
    public static final double INVALID_LATLNG = 0f;

    public abstract Job<Bitmap> requestImage(int type);

    public Job<BitmapRegionDecoder> requestLargeImage() {
        return null;
    }

    private volatile com.teltario.gallery.imagesurvey.ImageSurveyUtils.SurveyInfo mSurveyInfo =
            com.teltario.gallery.imagesurvey.ImageSurveyUtils.SURVEY_INFO_NONE;

    /** The image survey this item shows (ImageSurveyManager), or SURVEY_INFO_NONE. */
    public com.teltario.gallery.imagesurvey.ImageSurveyUtils.SurveyInfo getSurveyInfo() {
        return mSurveyInfo;
    }

    public void setSurveyInfo(com.teltario.gallery.imagesurvey.ImageSurveyUtils.SurveyInfo surveyInfo) {
        mSurveyInfo = surveyInfo;
    }

    /** The edit enhancements the item is open to, and whether that is known; none by default. */
    public android.util.Pair<com.teltario.gallery.enhancement.ImageEnhanceableInfo, Boolean> getImageEnhanceableInfo(
            boolean query) {
        return new android.util.Pair<>(com.teltario.gallery.enhancement.ImageEnhanceableInfo.NONE, false);
    }

    public MediaItem(Path path, long version) {
        super(path, version);
    }

    public long getDateInMs() {
        return 0;
    }

    /** The date that the pages show: the date taken, else the date the file changed. */
    public long getDisplayDateInMs() {
        return getDateInMs();
    }

    public String getName() {
        return null;
    }

    public void getLatLong(double[] latLong) {
        latLong[0] = INVALID_LATLNG;
        latLong[1] = INVALID_LATLNG;
    }

    public String[] getTags() {
        return null;
    }

    // The rotation of the full-resolution image. By default, it returns the value of
    // getRotation().
    public int getFullImageRotation() {
        return getRotation();
    }

    public int getRotation() {
        return 0;
    }

    public long getSize() {
        return 0;
    }

    public abstract String getMimeType();

    public String getFilePath() {
        return "";
    }

    /** The file name's extension, lower case, without the dot; "" when it has none. */
    public String getExtension() {
        String path = getFilePath();
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1).toLowerCase() : "";
    }

    /** The media store id of a local item; -1 for the others. */
    public long getItemId() {
        return -1;
    }

    public int getImageId() {
        return (int) getItemId();
    }

    // Returns width and height of the media item.
    // Returns 0, 0 if the information is not available.
    public abstract int getWidth();

    public abstract int getHeight();

    /** Taller than wide, once rotated. */
    public boolean isPort() {
        int w = getWidth();
        int h = getHeight();
        if (getRotation() % 180 != 0) {
            int t = w;
            w = h;
            h = t;
        }
        return h > w;
    }

    public boolean isInFavorites() {
        return false;
    }

    /** The item's tags changed: a new data version, so whoever shows it reloads it. */
    public void invalidateInTagged() {
        mDataVersion = nextVersionNumber();
    }

    /** The id of whoever shared the item (an Omlet identity); 0 for the device's own media. */
    public long getSenderId() {
        return 0;
    }

    public Uri getDownloadUri(int type) {
        return getContentUri();
    }

    public static int getTargetSize(int type) {
        switch (type) {
            case TYPE_THUMBNAIL:
            case 5:
                return sThumbnailTargetSize;
            default:
                return sMicrothumbnailTargetSize;
        }
    }

    public static BytesBufferPool getBytesBufferPool() {
        return sMicroThumbBufferPool;
    }

    public static void setThumbnailSizes(int size, int microSize) {
        sThumbnailTargetSize = size;
        if (sMicrothumbnailTargetSize != microSize) {
            sMicrothumbnailTargetSize = microSize;
        }
    }
}
