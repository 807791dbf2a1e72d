/*
 * Saves a collage bitmap as a JPEG in a PhotoCollage folder under the public Pictures directory
 * and registers it with the media store and the media scanner. saveBitmap builds a timestamped
 * path, creates the folder, compresses the bitmap, then hands the path to scanUri; deleteByUri and
 * readFile are standalone helpers.
 */
package com.teltario.collage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.util.EPhotoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CollageUtils {
    private static final String TAG = CollageUtils.class.getSimpleName();
    private static final String PICTURE_FOLDER =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
    private static final String SAVE_PATH = PICTURE_FOLDER + "/PhotoCollage";
    /**
     * Built from the bucket id of SAVE_PATH, so it names the same folder that saved files land in.
     */
    public static final String COLLAGE_MEDIA_SET_PATH =
            "/local/image/" + EPhotoUtils.getBucketId(SAVE_PATH);

    public static Uri saveBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        String fileName = "P_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        String filePath = SAVE_PATH + "/" + fileName + ".jpg";
        File file = new File(filePath);
        // mkdirs gives true only when it created the folder; an existing folder gives false and
        // saving continues.
        if (file.getParentFile().mkdirs()) {
            Log.i(TAG, "parent folder created");
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 96, fos)) {
                // JPEG quality 96; a failed compress or any exception ends in the null return
                // below.
                return scanUri(context, filePath);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    private static Uri scanUri(Context context, String path) {
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        final Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        final String file_sheme = "file://";
        // The row is inserted with the file path first, then the scan broadcast asks the scanner
        // to read the file itself; the URI from the insert is what the caller gets.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(file_sheme + path)));
        return uri;
    }

    public static void deleteByUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        context.getContentResolver().delete(uri, null, null);
    }

    static byte[] readFile(InputStream is) throws IOException {
        byte[] fileByteArray = new byte[0];
        byte[] tempBuffer = new byte[1024 * 5];
        int len;
        len = is.read(tempBuffer);
        // The loop ends when read returns 0 or -1, so an empty stream gives an empty array. Each
        // chunk reallocates and copies the whole result: 12000 bytes read as 5120, 5120 and 1760
        // grow it to 5120, 10240, then 12000. The stream is left open for the caller.
        while (len > 0) {
            byte[] buf = new byte[fileByteArray.length + len];
            System.arraycopy(fileByteArray, 0, buf, 0, fileByteArray.length);
            System.arraycopy(tempBuffer, 0, buf, fileByteArray.length, len);
            len = is.read(tempBuffer);
            fileByteArray = buf;
        }
        return fileByteArray;
    }
}
