/*
 * Stores encoded thumbnails in two blob caches from CacheManager2, one for type 11 and one for
 * every other type, and answers whether an entry exists. putImageData hashes with crc64 a key
 * built from gallery path, modification time, type and the maximum pixel count. It then inserts
 * the key bytes followed by the image bytes under that hash. Inserts and lookups on one instance
 * synchronize on it.
 */
package com.teltario.gallery.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.teltario.gallery.common.BlobCache2;
import com.teltario.gallery.util.CacheManager2;
import com.teltario.gallery.util.ImageCacheUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

import junit.framework.Assert;

public class ImageCacheServiceLite {

    private static final String TAG = ImageCacheServiceLite.class.getSimpleName();

    private BlobCache2 mCacheNormal;
    private BlobCache2 mCacheMicro;

    public ImageCacheServiceLite(Context context) {
        Assert.assertNotNull(context);

        // Both caches are opened with the same arguments and differ only in name.
        mCacheNormal = CacheManager2.getCache(context, "imgcache", 5000,
                209715200, 7);
        mCacheMicro = CacheManager2.getCache(context, "microimgcache", 5000,
                209715200, 7);
    }

    public boolean putImageData(ImageCacheKey key, Bitmap bitmap) {
        byte[] data = ImageCacheUtils.bitmapToByteArray(bitmap);
        return putImageData(key.mGalleryPath, key.mDateModified, key.mThumbnailType, data);
    }

    /**
     * Returns false for a null or empty path, a modification time of -1, null data, a null key
     * from makeKey or an insert IOException, and true once the insert returns.
     */
    public boolean putImageData(String path, long timeModified, int type, byte[] originData) {
        if (path == null || path.equals("") || timeModified == -1L
                || originData == null) {
            return false;
        }

        BlobCache2 cache = chooseCache(type);

        byte[] key = ImageCacheUtils.makeKey(path, timeModified, type, ImageCacheUtils.getMaxPixels());

        if (key == null) {
            return false;
        }
        long crc64 = ImageCacheUtils.crc64Long(key);

        // The stored entry is the key followed by the image data
        ByteBuffer byteBuffer = ByteBuffer.allocate(key.length + originData.length);

        byteBuffer.put(key);
        byteBuffer.put(originData);

        // Shares this instance's monitor with isCacheExisting, so a lookup cannot run in the
        // middle of an insert.
        synchronized (this) {
            try {
                byte[] finalArray = byteBuffer.array();
                Assert.assertNotNull(finalArray);
                cache.insert(crc64, finalArray);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    public boolean isCacheExisting(ImageCacheKey key) {

        if (key == null) {
            return false;
        }

        BlobCache2.LookupRequest request = new BlobCache2.LookupRequest();
        // The lookup uses the key's own long form from asLongTypedKey; an IOException counts as
        // absent, so the caller decodes and inserts again.
        request.key = key.asLongTypedKey();

        try {
            synchronized (this) {
                BlobCache2 cache = chooseCache(key.mThumbnailType);
                if (cache.lookup(request)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    private BlobCache2 chooseCache(int type) {
        BlobCache2 cache = null;
        switch (type) {
            case 11:
                cache = mCacheMicro;
                break;
            default:
                cache = mCacheNormal;
        }

        // A null cache fails the assertion with the concatenated message.
        Assert.assertNotNull(TAG + "Caches have been closed", cache);

        return cache;
    }
}
