package com.teltario.gallery.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;

/**
 * An item that stands for an action (take a photo, an empty album, unlock): its picture is the
 * drawable resource it is given, and the subclasses add their operation bit.
 */
public class ActionImage extends MediaItem {
    @SuppressWarnings("unused")
    private static final String TAG = "ActionImage";
    private EPhotoApp mApplication;
    private int mResourceId;

    public ActionImage(Path path, EPhotoApp application, int resourceId) {
        super(path, nextVersionNumber());
        mApplication = application;
        mResourceId = resourceId;
    }

    @Override
    public Job<Bitmap> requestImage(int type) {
        return new BitmapJob(type);
    }

    @Override
    public Job<BitmapRegionDecoder> requestLargeImage() {
        return null;
    }

    private class BitmapJob implements Job<Bitmap> {
        private int mType;

        protected BitmapJob(int type) {
            mType = type;
        }

        @Override
        public Bitmap run(JobContext jc) {
            if (jc.isCancelled()) return null;
            Resources res = mApplication.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(res, mResourceId);
            if (bitmap == null) return null;
            int target = MediaItem.getTargetSize(mType);
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (side <= target) return bitmap;
            float scale = (float) target / side;
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
    }

    /** The action is shown, not deleted or shared: no operation of its own. */
    @Override
    public int getSupportedOperations() {
        return 0;
    }

    @Override
    public String getMimeType() {
        return "";
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }
}
