/*
 * LRU cache of bitmaps keyed by image id, whose size limit counts bitmap bytes rather than
 * entries.
 */
package com.teltario.gallery.place.CNfragment.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class LruCacheBitmap extends LruCache<Long, Bitmap> {
	
	public LruCacheBitmap(int maxSize) {
        super(maxSize);
    }
	
	@Override
    protected int sizeOf(Long key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }

}
