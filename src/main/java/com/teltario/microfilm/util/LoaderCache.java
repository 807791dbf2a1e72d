/*
 * Process-wide map of ARGB_8888 bitmaps keyed by int id, with every access synchronized on the
 * map. The three-argument get creates a bitmap on first request, while the one-argument get only
 * looks one up. destroy recycles and drops all entries, and destroyBlendingBitmap does the same
 * for entry 5.
 */
package com.teltario.microfilm.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

public class LoaderCache {
    private static final SparseArray<Bitmap> cache = new SparseArray<Bitmap>();

    public static Bitmap get(int width, int height, int id) {
        synchronized (cache) {
            if (cache.indexOfKey(id) < 0) {
                try {
                    Bitmap bitmap;
                    // When Util.isOdd accepts the width, the bitmap gets one extra column.
                    if (Util.isOdd(width))
                        bitmap = Bitmap.createBitmap(width + 1, height, Bitmap.Config.ARGB_8888);
                    else
                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    // Only id 3 is pre-filled white.
                    if (id == 3) {
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(Color.WHITE);
                    }
                    cache.put(id, bitmap);
                } catch (Exception ex) {
                    Log.e("LoaderCache", "SomeThing error about Bitmap initial, " + ex.getMessage());
                    return null;
                }
            }
            // An existing entry is returned whatever width and height are now requested.
            return cache.get(id);
        }
    }

    public static Bitmap get(int id) {
        synchronized (cache) {
            if (cache.indexOfKey(id) > -1)
                return cache.get(id);
            else
                return null;
        }
    }

    public static void destroy() {
        synchronized (cache) {
            for (int i = 0; i < cache.size(); i++) {
                cache.valueAt(i).recycle();
            }
            cache.clear();
        }
    }

    public static void destroyBlendingBitmap() {
        synchronized (cache) {
            cache.get(5).recycle();
            cache.remove(5);
        }
    }
}
