package com.teltario.gallery.common;

import android.graphics.Bitmap;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

/**
 * Crops, rotations and screen-sized decodes of bitmaps.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    public static boolean isSupportedByRegionDecoder(String mimeType) {
        if (mimeType == null) return false;
        mimeType = mimeType.toLowerCase();
        return mimeType.startsWith("image/") &&
                (!mimeType.equals("image/gif") && !mimeType.endsWith("bmp"));
    }

    /**
     * Scales the bitmap down so that its longer side is at most maxLength; a smaller bitmap is
     * returned as it is.
     */
    public static Bitmap resizeDown(Bitmap bitmap, int maxLength, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = Math.min((float) maxLength / w, (float) maxLength / h);
        if (scale >= 1.0f) return bitmap;
        Bitmap target = Bitmap.createScaledBitmap(bitmap, Math.round(w * scale), Math.round(h * scale), true);
        if (recycle && target != bitmap) bitmap.recycle();
        return target;
    }

    /** The bitmap scaled by scale in both directions. */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale, boolean recycle) {
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) return bitmap;
        Bitmap target = Bitmap.createScaledBitmap(bitmap, w, h, true);
        if (recycle && target != bitmap) bitmap.recycle();
        return target;
    }

    public static Bitmap rotateBitmap(Bitmap source, int rotation, boolean recycle) {
        if (rotation == 0 || source == null) return source;
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix m = new Matrix();
        m.postRotate(rotation);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, w, h, m, true);
        if (recycle && bitmap != source) source.recycle();
        return bitmap;
    }

    /**
     * Crops the largest region of the target's aspect ratio, centred across and from the top
     * down, and transforms it by m. The target (in the unrotated bitmap) gives only the shape.
     */
    public static Bitmap cropBitmap(Rect target, Bitmap source, Matrix m, boolean recycle) {
        Rect region = cropRegion(target, source);
        region.offsetTo((source.getWidth() - region.width()) / 2, 0);
        return crop(source, region, m, recycle);
    }

    /**
     * As cropBitmap, with the region centred on the face, kept inside the bitmap.
     */
    public static Bitmap cropBitmapWithFace(Rect target, Bitmap source, Matrix m, Point face,
            boolean recycle) {
        Rect region = cropRegion(target, source);
        int left = Utils.clamp(face.x - region.width() / 2, 0, source.getWidth() - region.width());
        int top = Utils.clamp(face.y - region.height() / 2, 0, source.getHeight() - region.height());
        region.offsetTo(left, top);
        return crop(source, region, m, recycle);
    }

    private static Rect cropRegion(Rect target, Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        if (target == null || target.width() <= 0 || target.height() <= 0) {
            return new Rect(0, 0, w, h);
        }
        float ratio = (float) target.width() / target.height();
        int cw = w;
        int ch = Math.round(w / ratio);
        if (ch > h) {
            ch = h;
            cw = Math.min(w, Math.round(h * ratio));
        }
        return new Rect(0, 0, Math.max(1, cw), Math.max(1, ch));
    }

    private static Bitmap crop(Bitmap source, Rect r, Matrix m, boolean recycle) {
        Bitmap result = Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height(),
                m == null ? new Matrix() : m, true);
        if (recycle && result != source) source.recycle();
        return result;
    }

    /**
     * Decodes the file no larger than needed for the screen: the sample size halves the image
     * until its longer side fits the screen's longer side.
     */
    public static Bitmap getBitMapWithScreenSizeFromPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.w(TAG, "cannot decode " + path);
            return null;
        }
        android.util.DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int target = Math.max(1, Math.max(dm.widthPixels, dm.heightPixels));
        int side = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (side / (sample * 2) >= target) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
