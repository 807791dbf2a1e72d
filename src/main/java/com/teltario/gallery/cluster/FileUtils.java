package com.teltario.gallery.cluster;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the face SDK: the model files are copied from the assets into the app's model
 * directory, the licence is read from the assets, and images are sampled down for extraction.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    private static final String MODEL_DIR = "model";
    private static final int MAX_EXTRACT_SIDE = 1600;

    public static String getModelDirPath(Context context) {
        File dir = new File(context.getFilesDir(), MODEL_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Copies the asset of that name into the model directory unless it is already there.
     * Returns false when the asset can't be read or written.
     */
    public static boolean copyModelIfNeed(Context context, String modelName) {
        File model = new File(getModelDirPath(context) + modelName);
        if (model.exists() && model.length() > 0) {
            return true;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(modelName);
            out = new FileOutputStream(model);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copy model " + modelName + " failed: " + e);
            model.delete();
            return false;
        } finally {
            closeSilently(in);
            closeSilently(out);
        }
    }

    /**
     * Returns the bytes of the asset, or null when it can't be read.
     */
    public static byte[] readFileFromAssets(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "read asset " + fileName + " failed: " + e);
            return null;
        } finally {
            closeSilently(in);
        }
    }

    /**
     * The power-of-two sample size that brings the longer side of the image to at most
     * MAX_EXTRACT_SIDE pixels; 0 when the file can't be decoded.
     */
    public static int getBitmapScale(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.w(TAG, "cannot decode bounds of " + path);
            return 0;
        }
        int side = Math.max(options.outWidth, options.outHeight);
        int scale = 1;
        while (side / scale > MAX_EXTRACT_SIDE) {
            scale *= 2;
        }
        return scale;
    }

    private static void closeSilently(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            Log.w(TAG, "close fail", e);
        }
    }
}
