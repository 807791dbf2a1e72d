package com.teltario.gallery.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.util.Log;

import com.teltario.gallery.util.ThreadPool.JobContext;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Bitmap decoding for the media items: whole files, sampled to a target size, and region
 * decoders for the large-image view. A cancelled job gets null.
 */
public class DecodeUtils {
    private static final String TAG = "DecodeUtils";

    public static Bitmap decodeFile(String filePath, Options options) {
        try {
            return BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "out of memory decoding " + filePath, e);
            return null;
        }
    }

    public static Bitmap decode(JobContext jc, String filePath, Options options) {
        if (options == null) options = new Options();
        if (jc.isCancelled()) return null;
        return decodeFile(filePath, options);
    }

    public static Bitmap decode(JobContext jc, FileDescriptor fd, Options options) {
        if (options == null) options = new Options();
        if (jc.isCancelled()) return null;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    public static Bitmap decode(JobContext jc, byte[] bytes, int offset, int length,
            Options options) {
        if (options == null) options = new Options();
        if (jc.isCancelled()) return null;
        return BitmapFactory.decodeByteArray(bytes, offset, length, options);
    }

    /**
     * Decodes the file so that its shorter side (type 2, micro thumbnails) or its longer side
     * (the others) is about targetSize; returns null when it cannot be read.
     */
    public static Bitmap decodeThumbnail(JobContext jc, String filePath, Options options,
            int targetSize, int type) {
        if (options == null) options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (jc.isCancelled()) return null;

        int w = options.outWidth;
        int h = options.outHeight;
        if (w <= 0 || h <= 0) return null;

        float scale = (type == MediaItem.TYPE_MICROTHUMBNAIL)
                ? (float) targetSize / Math.min(w, h)
                : (float) targetSize / Math.max(w, h);
        int sample = 1;
        while (sample * 2 <= 1f / scale) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;

        Bitmap result = decodeFile(filePath, options);
        if (result == null || jc.isCancelled()) return null;

        // Scale down once more so that the side is no more than the target.
        scale = (type == MediaItem.TYPE_MICROTHUMBNAIL)
                ? (float) targetSize / Math.min(result.getWidth(), result.getHeight())
                : (float) targetSize / Math.max(result.getWidth(), result.getHeight());
        if (scale <= 0.5f) {
            int width = Math.max(1, Math.round(result.getWidth() * scale));
            int height = Math.max(1, Math.round(result.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(result, width, height, true);
            if (scaled != result) result.recycle();
            result = scaled;
        }
        return result;
    }

    public static BitmapRegionDecoder createBitmapRegionDecoder(JobContext jc, String filePath,
            boolean shareable) {
        try {
            return BitmapRegionDecoder.newInstance(filePath, shareable);
        } catch (Throwable t) {
            // We want to add more logging here, so the exception type is not narrowed.
            Log.w(TAG, t);
            return null;
        }
    }
}
