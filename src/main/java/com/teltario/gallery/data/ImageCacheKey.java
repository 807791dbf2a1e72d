/*
 * Identifies a cached image by its gallery path, modification time and thumbnail type. fromUri
 * builds a key by asking the content resolver for the image's DATA and DATE_MODIFIED columns, and
 * returns null if any step fails. asLongTypedKey reduces a key to a 64-bit CRC of a string built
 * from those fields and the maximum pixel count. Equality compares the same three fields and
 * ignores the file path, source type and aspect ratio.
 */
package com.teltario.gallery.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;

import com.teltario.gallery.util.ImageCacheUtils;
import com.teltario.gallery.util.ImageCacheUtils.MediaSrcType;
import com.teltario.gallery.util.PathUtils;

import java.util.Locale;

import junit.framework.Assert;

public class ImageCacheKey implements Cloneable {
    private static final String[] MEDIA_STORE_PROJECTION = new String[]{
            ImageColumns.DATE_MODIFIED,
            ImageColumns.DATA
    };

    public final String mGalleryPath;
    public final String mFilePath;
    public final MediaSrcType mSrcType;
    public final long mDateModified;
    /**
     * -1 means no thumbnail type was given; asLongTypedKey asserts that a type has been set.
     */
    public int mThumbnailType = -1;
    public float mHeightOverWidth = 1f;

    public ImageCacheKey(String galleryPath, String filePath, MediaSrcType srcType,
                         long dateModified, int thumbnailType, float heightOverWidth) {
        mGalleryPath = galleryPath;
        mFilePath = filePath;
        mSrcType = srcType;
        mDateModified = dateModified;
        mThumbnailType = thumbnailType;
        mHeightOverWidth = heightOverWidth;
    }

    public static ImageCacheKey fromUri(Context context, Uri uri) {
        return fromUri(context, uri, -1);
    }

    /**
     * Returns null when the gallery path is empty, the source type is UNDEFINED, the query finds
     * no row, or DATA is empty; type defaults to -1 through the two-argument overload.
     */
    public static ImageCacheKey fromUri(Context context, Uri uri, int type) {
        String galleryPath = PathUtils.uriToGalleryPathString(uri);
        if (galleryPath == null || galleryPath.equals("")) {
            return null;
        }

        MediaSrcType srcType = PathUtils.getSrcTypeFromPath(galleryPath);
        if (srcType == MediaSrcType.UNDEFINED) {
            return null;
        }

        Assert.assertNotNull(context);
        // 先query filepath & time
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        String path = null;
        // -1 marks that no row was read, and is checked below together with path.
        long time = -1;
        cursor = resolver.query(uri, MEDIA_STORE_PROJECTION, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            time = cursor.getLong(cursor.getColumnIndex(ImageColumns.DATE_MODIFIED));
            path = cursor.getString(cursor.getColumnIndex(ImageColumns.DATA));
        }

        if (cursor != null) {
            cursor.close();
        }

        if (time == -1 || path == null || path.equals("")) {
            return null;
        }

        // The aspect ratio is always set to 1.0 here, whatever the real image shape is.
        return new ImageCacheKey(galleryPath, path, srcType, time, type, 1.0F);
    }

    public boolean equals(Object other) {
        boolean ret = false;
        if (other instanceof ImageCacheKey) {
            ImageCacheKey otherObj = (ImageCacheKey) other;
            // Two keys for the same gallery path but with different file paths or aspect ratios
            // are equal.
            ret = mGalleryPath.equals(otherObj.mGalleryPath)
                    && mDateModified == otherObj.mDateModified
                    && mThumbnailType == otherObj.mThumbnailType;
        }
        return ret;
    }

    public String toString() {
        return String.format(
                Locale.getDefault(),
                "[GalleryPath:%s, FilePath:%s, DateModified:%d, ThumbnailType:%d]",
                mGalleryPath, mFilePath, mDateModified, mThumbnailType);
    }

    public long asLongTypedKey() {
        Assert.assertTrue(mThumbnailType != -1);

        // The string key also includes ImageCacheUtils.getMaxPixels(), so the same image gives a
        // different long key whenever that value differs.
        long ret = 0;
        // Long-based key of the image: crc64 of the string key.
        ret = ImageCacheUtils.crc64Long(
                ImageCacheUtils.makeKey(
                        this.mGalleryPath,
                        this.mDateModified,
                        this.mThumbnailType, ImageCacheUtils.getMaxPixels()));

        return ret;
    }

    protected ImageCacheKey clone() throws CloneNotSupportedException {
        // Builds a new key through the constructor with every field passed on, rather than calling
        // super.clone.
        return new ImageCacheKey(mGalleryPath, mFilePath, mSrcType, mDateModified, mThumbnailType, mHeightOverWidth);
    }
}
