package com.teltario.photoclusteringservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.provider.SceneTable;
import com.teltario.photoclusteringservice.scene.ImageWithLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * Moment scoring of photo events: the event's photos with their scene labels, a brightness score
 * for each photo, and the moment check of the event.
 */
public class MomentUtils {
    private static final String TAG = "MomentUtils";

    private static final long MONTHLY_ALBUM_INTERVAL = 24L * 60 * 60 * 1000;
    private static final int SCORE_SIDE = 64;

    /**
     * True when the monthly albums were never built or not within the last day.
     */
    public static boolean isMonthlyAlbumUpdateNeeded(Context context) {
        SharedPreferences p = context.getSharedPreferences("clusteringservice", Context.MODE_PRIVATE);
        long checkpoint = p.getLong("monthly-album-checkpoint", 0);
        return System.currentTimeMillis() - checkpoint > MONTHLY_ALBUM_INTERVAL;
    }

    /**
     * Loads the event's photos with their scene labels (from the scene table, within the event's
     * time span). Images of the event not in the scene table yet come without label. Marks the
     * event's photos changed when the set of photos differs from the one it had.
     */
    public static void loadScoredPhotos(Context context, PhotoEvent event, boolean reload) {
        List<ImageWithLabel> current = event.getImagesWithLabel();
        if (!reload && !current.isEmpty()) {
            return;
        }
        List<ImageWithLabel> loaded = new ArrayList<ImageWithLabel>();
        List<Integer> ids = new ArrayList<Integer>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(SceneTable.CONTENT_URI, SceneTable.PROJECTION,
                    "datetaken BETWEEN ? AND ?",
                    new String[]{String.valueOf(event.getStartTime()), String.valueOf(event.getEndTime())},
                    "datetaken DESC");
            while (c != null && c.moveToNext()) {
                ImageWithLabel image = ImageWithLabel.getImageByCursor(c);
                loaded.add(image);
                ids.add(image.getImageId());
            }
        } catch (Exception e) {
            Log.w(TAG, "scene table not readable: " + e);
        } finally {
            Utils.closeSilently(c);
        }
        for (Image image : event.getImages()) {
            if (!ids.contains(image.getImageId())) {
                ImageWithLabel label = new ImageWithLabel(image.getImageId(), image.getCreateWhen(),
                        image.getPath(), "", image.getLatitude(), image.getLongitude());
                loaded.add(label);
                ids.add(image.getImageId());
            }
        }

        boolean changed = loaded.size() != current.size();
        if (!changed) {
            for (ImageWithLabel old : current) {
                if (!ids.contains(old.getImageId())) {
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            current.clear();
            current.addAll(loaded);
            event.setPhotosChanged(true);
        }
    }

    /**
     * Scores each photo by the brightness of a small copy: mean and standard deviation of its
     * luminance, 0..100. Photos already scored keep their score unless rescore is set; photos that
     * can't be decoded keep 0.
     */
    public static void scorePhotos(Context context, List<ImageWithLabel> photos, boolean rescore) {
        for (ImageWithLabel photo : photos) {
            if (!rescore && photo.getMeanScore() > 0) {
                continue;
            }
            Bitmap bitmap = decodeSmall(photo.getPath());
            if (bitmap == null) {
                continue;
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            double sum = 0;
            double sumSq = 0;
            for (int pixel : pixels) {
                double y = (((pixel >> 16) & 0xff) * 0.299 + ((pixel >> 8) & 0xff) * 0.587
                        + (pixel & 0xff) * 0.114) * 100.0 / 255.0;
                sum += y;
                sumSq += y * y;
            }
            double mean = sum / pixels.length;
            photo.setMeanScore((float) mean);
            photo.setStdScore((float) Math.sqrt(Math.max(0, sumSq / pixels.length - mean * mean)));
        }
    }

    /**
     * Loads and scores the event's photos, then decides whether the event is a moment.
     */
    public static void scoreEvent(Context context, PhotoEvent event) {
        loadScoredPhotos(context, event, true);
        scorePhotos(context, event.getImagesWithLabel(), false);
        event.imageMomentCheck();
    }

    private static Bitmap decodeSmall(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= SCORE_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
