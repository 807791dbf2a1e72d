package com.teltario.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.teltario.gallery.util.ThreadPool;

/**
 * Makes the labels drawn under album covers; the cloud sources give it the small icon each
 * cloud's label carries.
 */
public class AlbumLabelMaker {

    private final Context mContext;

    public AlbumLabelMaker() {
        this(null);
    }

    public AlbumLabelMaker(Context context) {
        mContext = context;
    }

    /**
     * A bitmap resource decoded only when a label first needs it.
     */
    public static class LazyLoadedBitmap {
        private final int mResId;

        public LazyLoadedBitmap(int resId) {
            mResId = resId;
        }
    }

    /**
     * Label of an event: title on the first line, date and item count on the second.
     */
    public ThreadPool.Job<Bitmap> requestTitleLabel(final String title, int sourceType,
            boolean virtualCluster, final int count, double[] latlng, final String date) {
        return new ThreadPool.Job<Bitmap>() {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                float density = mContext == null ? 1f : mContext.getResources().getDisplayMetrics().density;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                paint.setTextSize(16 * density);
                String line1 = title == null ? "" : title;
                String line2 = (TextUtils.isEmpty(date) ? "" : date + "  ") + count;
                int width = (int) Math.max(1, Math.max(paint.measureText(line1), paint.measureText(line2)));
                int lineHeight = Math.max(1, (int) Math.ceil(paint.getFontSpacing()));
                if (jc.isCancelled()) return null;
                Bitmap bitmap = Bitmap.createBitmap(width, lineHeight * 2, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawText(line1, 0, -paint.ascent(), paint);
                canvas.drawText(line2, 0, lineHeight - paint.ascent(), paint);
                return bitmap;
            }
        };
    }
}
