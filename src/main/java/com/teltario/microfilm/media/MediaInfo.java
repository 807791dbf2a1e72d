/*
 * Reads a photo file's modification time, EXIF orientation and GPS position when constructed, and
 * decodes a down-sampled bitmap on request. LoadBitmap reads the file twice, once for its bounds
 * and once for its pixels. It reports to its LoadControl after a decode that succeeds or throws a
 * runtime exception, so a caller counting loads sees each such photo finish. Destroy recycles the
 * bitmap.
 */
package com.teltario.microfilm.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import com.teltario.microfilm.util.LoadControl;

import java.io.File;
import java.io.IOException;

/**
 * One photo the user picked: its file, type, rotation, date and place, and the bitmap loaded from
 * it (its longer edge at most the application's ImagemaxEdge).
 */
public class MediaInfo {
    private static final String TAG = "MediaInfo";

    public static final int TYPE_IMAGE = 1;

    public int CountId = -1;

    private String mPath;
    private int mType = TYPE_IMAGE;
    private int mRotate;
    private long mDate;
    private double mLatitude;
    private double mLongitude;
    private Bitmap mBitmap;

    public MediaInfo(String path) {
        mPath = path;
        // File.lastModified gives 0 for a file that does not exist.
        mDate = new File(path).lastModified();
        try {
            ExifInterface exif = new ExifInterface(path);
            // Only the three plain rotations map to degrees; flipped or transposed orientations
            // give 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: mRotate = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: mRotate = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: mRotate = 270; break;
                default: mRotate = 0; break;
            }
            float[] latLong = new float[2];
            // Without GPS tags, latitude and longitude stay 0.
            if (exif.getLatLong(latLong)) {
                mLatitude = latLong[0];
                mLongitude = latLong[1];
            }
        } catch (IOException e) {
            Log.w(TAG, "no exif in " + path);
        }
    }

    public String getPath() {
        return mPath;
    }

    public int getType() {
        return mType;
    }

    public int getRotate() {
        return mRotate;
    }

    public long getDate() {
        return mDate;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Decodes the photo with its longer edge at most maxEdge and tells control when done (also
     * when it can't be read: its bitmap then stays null).
     */
    public void LoadBitmap(int maxEdge, LoadControl control) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPath, options);
            int sample = 1;
            // The sample doubles until the longer edge fits. A 4000 x 3000 photo with maxEdge 1280
            // goes 4000, 2000, 1000, so sample is 4 and the bitmap is about 1000 x 750. An
            // unreadable file leaves outWidth at -1, so sample stays 1 and the decode gives null.
            while (Math.max(options.outWidth, options.outHeight) / sample > maxEdge) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            mBitmap = BitmapFactory.decodeFile(mPath, options);
        } catch (RuntimeException e) {
            Log.e(TAG, "decode " + mPath + " failed: " + e);
        }
        // Called whether or not a bitmap was made, which lets the caller's count of pending loads
        // reach zero.
        if (control != null) {
            control.DoneLoadBitmap(this);
        }
    }

    public void Destroy() {
        if (mBitmap != null) {
            // Nulling the field makes a second call do nothing.
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
