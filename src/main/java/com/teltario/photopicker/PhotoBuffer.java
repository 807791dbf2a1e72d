/*
 * A process-wide in-memory cache of bitmaps keyed by file path, built on Glide's LruCache, with
 * synchronized access. putPhoto ignores empty paths and null or recycled bitmaps.
 */
package com.teltario.photopicker;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bumptech.glide.util.LruCache;

public class PhotoBuffer {

    private static LruCache<String, Bitmap> sPhotoBuffer;

    static {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Capacity is the smaller of 1/8 of max memory (in KB) and 10.
        int cacheSize = maxMemory / 8;
        // Glide's LruCache counts each entry as size 1 by default, so this is a count of bitmaps.
        // For example, a 256 MB heap gives 262144 KB / 8 = 32768, which is capped to 10 bitmaps.
        cacheSize = (cacheSize > 10) ? 10 : cacheSize;
        sPhotoBuffer = new LruCache<String, Bitmap>(cacheSize);
    }

    public synchronized static void putPhoto(String path, Bitmap bitmap) {
        if (!TextUtils.isEmpty(path) && bitmap != null && !bitmap.isRecycled()) {
            sPhotoBuffer.put(path, bitmap);
        }
    }

    public synchronized static Bitmap getPhoto(String path) {
        return sPhotoBuffer.get(path);
    }
}
