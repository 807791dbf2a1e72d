package com.teltario.gallery.photos.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * The bitmaps the gallery keeps for reuse while a screen decodes many thumbnails; a screen that
 * is left clears it so that their memory is given back.
 */
public class GalleryBitmapPool {
    private static final GalleryBitmapPool sInstance = new GalleryBitmapPool();

    private final ArrayList<Bitmap> mPool = new ArrayList<Bitmap>();

    public static GalleryBitmapPool getInstance() {
        return sInstance;
    }

    public synchronized void clear() {
        mPool.clear();
    }
}
