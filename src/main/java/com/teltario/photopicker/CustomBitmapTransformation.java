/*
 * A Glide transformation that rotates each loaded bitmap according to the EXIF orientation, which
 * is read from the file once, when the object is built. If reading the EXIF data throws, the tag
 * stays ORIENTATION_UNDEFINED and that value is passed to rotateImageExif. The disk cache key is
 * the class name alone, so it is the same for every file and orientation.
 */
package com.teltario.photopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class CustomBitmapTransformation extends BitmapTransformation{
    private int orientationTag = ExifInterface.ORIENTATION_UNDEFINED;

    public CustomBitmapTransformation(Context context, String filePath) {
        super();
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            orientationTag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The requested width and height are not used; the only change to the bitmap is the EXIF
        // rotation.
        return TransformationUtils.rotateImageExif(pool, toTransform, orientationTag);
    }

    public String getId() {
        return CustomBitmapTransformation.class.getName();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(getId().getBytes(Charset.forName("UTF-8")));
    }
}
