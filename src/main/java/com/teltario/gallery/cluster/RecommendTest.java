/*
 * Renders a debug copy of an image with face rectangles outlined in red and a suggested crop in
 * yellow, then saves it as a hidden JPEG and has the media scanner index it. drawBitmapAndSave
 * decodes a downsampled bitmap and shrinks each rectangle by the same sample factor. It writes the
 * result through an EXIF writer stream when the source's tags can be read, finding the source with
 * getContentUri and reading its tags with getExifData. It then blocks in forceScan until scanning
 * finishes.
 */
package com.teltario.gallery.cluster;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.DecodeUtils;
import com.teltario.gallery.exif.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class RecommendTest {
    private static final String TAG = "RecommendTest";
    /**
     * Cleared by the scan-completed callback and polled by forceScan; volatile so the polling
     * thread sees the write made from the callback's thread.
     */
    private static volatile boolean sWait;

    public static void drawBitmapAndSave(Context context, String filePath, ArrayList<RectF> faceList,
                                         RectF crop) {
        // Rectangles arrive in full-resolution pixel coordinates, so the sample factor used for
        // decoding is later applied to them too; e.g. scale 4 turns a face edge at 800 into 200.
        int scale = FileUtils.getBitmapScale(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        Bitmap bm = DecodeUtils.decodeFile(filePath, options);
        if (bm == null) {
            Log.e(TAG, "can't decode this weird bitmap");
            return;
        }
        // Drawing needs a mutable bitmap, so a mutable RGB_565 copy is drawn on; both bitmaps are
        // recycled in the finally block.
        Bitmap copied = bm.copy(Bitmap.Config.RGB_565, true);
        Canvas canvas = new Canvas(copied);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5);
        p.setColor(Color.RED);
        for (RectF faceRect : faceList) {
            // Copied before scaling so the caller's face rectangles keep their full-resolution
            // values.
            faceRect = new RectF(faceRect);
            scaleRect(faceRect, scale);
            canvas.drawRect(faceRect, p);
        }
        // Unlike the faces, crop is scaled in place, so the caller's rectangle changes; a null
        // crop passes through scaleRect untouched and is not drawn.
        scaleRect(crop, scale);
        if (crop != null) {
            p.setColor(Color.YELLOW);
            canvas.drawRect(crop, p);
        }
        // The leading dot and the dotted directory names keep the output hidden; e.g.
        // /sdcard/DCIM/a.jpg is saved as .a.jpg.
        String filePathLite = "." + getFileName(filePath);
        String DIRLite = Environment.getExternalStorageDirectory().toString() + "/.hide/.storage/.emulated/.0/.Pictures/.debug/";
        OutputStream os = null;
        try {
            File dir = new File(DIRLite);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File targetFile = new File(dir, filePathLite);
            // createNewFile returns false when the file already exists, so an earlier debug image
            // is not overwritten; that case is only logged.
            if (targetFile.createNewFile()) {
                Uri contentUri = getContentUri(context, filePath);
                // When readable EXIF data exists, the JPEG is written through its writer stream so
                // the tags carry over; otherwise a plain file stream is used.
                ExifInterface exifData = getExifData(context, contentUri);
                if (exifData == null) {
                    os = new FileOutputStream(targetFile);
                } else {
                    os = exifData.getExifWriterStream(context,
                            null, targetFile.getAbsolutePath(), null);
                }
                copied.compress(Bitmap.CompressFormat.JPEG, 85, os);
                os.flush();
                os.close();
                // Runs on the calling thread and does not return until the scanner reports
                // completion.
                forceScan(context, DIRLite + filePathLite);
            } else {
                Log.e(TAG, "create file " + DIRLite + filePathLite + " fail");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "create file " + DIRLite + filePathLite + " fail");
        } finally {
            bm.recycle();
            copied.recycle();
            Utils.closeSilently(os);
        }
    }

    public static String getFileName(String filePath) {
        // Returns the text after the last slash, e.g. a.jpg for /sdcard/DCIM/a.jpg; a path without
        // slashes comes back whole.
        String[] tokens = filePath.split("/");
        return tokens[tokens.length - 1];
    }

    /**
     * Blocks the calling thread: it starts a media scan of one file and sleeps in 500 ms steps
     * until the completion callback clears sWait. An interrupt is only logged and the wait
     * continues.
     */
    private static void forceScan(Context c, String filePath) {
        sWait = true;
        MediaScannerConnection.scanFile(c, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                sWait = false;
            }
        });
        while (sWait) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Divides every edge by the sample factor in place; a null rectangle or a scale of 1 or less
     * leaves the input unchanged.
     */
    private static void scaleRect(RectF rect, int scale) {
        if (rect != null && scale > 1) {
            rect.right /= scale;
            rect.bottom /= scale;
            rect.top /= scale;
            rect.left /= scale;
        }
    }


    /**
     * Looks up the MediaStore files row whose DATA column equals the exact path and returns the
     * files URI with that row id appended; if no row matches, falls back to a file URI for the
     * path.
     */
    public static Uri getContentUri(Context context, String filePath) {
        final Uri uri = MediaStore.Files.getContentUri("external");
        Cursor cursor = null;
        try {
            final String[] selectionArgs = new String[]{filePath};
            cursor = context.getContentResolver().query(uri,
                    new String[]{BaseColumns._ID}, MediaStore.Files.FileColumns.DATA + "=? ",
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                return Uri.withAppendedPath(uri, "" + id);
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return Uri.fromFile(new File(filePath));
    }

    /**
     * Only image/jpeg content is parsed; for other types, or when reading fails, the fresh
     * ExifInterface is checked the same way. A null from getAllTags makes this return null, and
     * drawBitmapAndSave then writes a plain stream.
     */
    private static ExifInterface getExifData(Context context, Uri contentUri) {
        ExifInterface exif = new ExifInterface();
        String mimeType = context.getContentResolver().getType(contentUri);

        if (mimeType != null && mimeType.equals("image/jpeg")) {
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(contentUri);
                exif.readExif(is);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "cannot find file: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "cannot read exif: " + e.getMessage());
            } finally {
                Utils.closeSilently(is);
            }
        }
        if (exif.getAllTags() == null) {
            Log.e(TAG, "exif have no tags");
            return null;
        }
        return exif;
    }

}
