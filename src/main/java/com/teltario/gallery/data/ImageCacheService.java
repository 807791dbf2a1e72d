package com.teltario.gallery.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The thumbnails already made, kept as files in the app's cache folder ("imgcache"), one file
 * for each path, date modified and thumbnail type.
 */
public class ImageCacheService {
    private static final String TAG = "ImageCacheService";
    private static final String IMAGE_CACHE_FILE = "imgcache";

    private final File mDir;

    public ImageCacheService(Context context) {
        mDir = new File(context.getCacheDir(), IMAGE_CACHE_FILE);
    }

    private File fileOf(Path path, long timeModified, int type) {
        String key = path.toString() + "+" + timeModified + "+" + type;
        return new File(mDir, Integer.toHexString(key.hashCode()) + "_" + key.length());
    }

    /** The stored bytes of the thumbnail, or null when there are none. */
    public synchronized byte[] getImageData(Path path, long timeModified, int type) {
        File file = fileOf(path, timeModified, type);
        if (!file.isFile()) return null;
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            return n == data.length ? data : null;
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file, e);
            return null;
        } finally {
            com.teltario.gallery.common.Utils.closeSilently(in);
        }
    }

    public synchronized void putImageData(Path path, long timeModified, int type, byte[] value) {
        if (!mDir.isDirectory() && !mDir.mkdirs()) return;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileOf(path, timeModified, type));
            out.write(value);
        } catch (IOException e) {
            Log.w(TAG, "cannot store the thumbnail of " + path, e);
        } finally {
            com.teltario.gallery.common.Utils.closeSilently(out);
        }
    }

    /** Drops every stored thumbnail (the face-detection setting changes how covers are cut). */
    public synchronized void clearImageCache(Context context) {
        File[] files = mDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            f.delete();
        }
    }
}
