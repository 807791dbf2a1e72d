/*
 * Builds cached thumbnails in the background for a batch of media items, each given as a Uri or an
 * ImageCacheKey, for every thumbnail type set at construction. doInBackground turns each item into
 * a key and sets one type at a time on it. It skips pairs already seen or already cached, and
 * otherwise decodes a bitmap and stores it through the shared ImageCacheServiceLite. Decoding is
 * routed by source type: still images may use their Exif thumbnail before the whole file, and
 * videos go through MediaMetadataRetriever reached by reflection. The bitmap is then resized and
 * cropped per type, and the task returns false at the first failed store and true if the batch
 * finishes without one.
 */
package com.teltario.gallery.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.exif2.ExifInterface;
import com.teltario.gallery.util.ImageCacheUtils;
import com.teltario.gallery.util.PanoramaUtils2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

public class ImageCacheRequestLite extends AsyncTask<Object, Void, Boolean> implements Cloneable {
    private static final String TAG = ImageCacheRequestLite.class.getSimpleName();

    private Context mContext;
    private ImageCacheServiceLite mCacheService;
    /**
     * Thumbnail types built for each item, in this order; the constructor rejects -1, which the
     * decode code also treats as no type.
     */
    public int[] mThumbnailTypes;

    /**
     * Throws junit's AssertionFailedError on a null context or service or on any -1 type; an empty
     * type list is accepted but makes doInBackground return false at once.
     */
    public ImageCacheRequestLite(Context context, ImageCacheServiceLite cacheService, int... thumbnailTypes) {
        Assert.assertNotNull(context);
        Assert.assertNotNull(cacheService);
        for (int type : thumbnailTypes) {
            Assert.assertTrue(type != -1);
        }

        mContext = context;
        mCacheService = cacheService;
        this.mThumbnailTypes = thumbnailTypes;
    }

    @Override
    protected ImageCacheRequestLite clone() throws CloneNotSupportedException {
        // An AsyncTask instance can execute only once, so a clone is a fresh task with the same
        // context (after a run, the application context), service and type array.
        return new ImageCacheRequestLite(mContext, mCacheService, mThumbnailTypes);
    }

    @Override
    protected Boolean doInBackground(final Object... objs) {
        Thread.currentThread().setName("ImageCacheLite");

        // Empty input or no types ends at once with false, still releasing the caller's context
        // through myPostExecute.
        if (objs == null || objs.length == 0 || mThumbnailTypes == null || mThumbnailTypes.length == 0) {
            myPostExecute(false);
            return false;
        }

        ImageCacheKey key = null;
        ArrayList<ImageCacheKey> keys = new ArrayList<>();
        for (Object obj : objs) {
            if (obj instanceof Uri) {
                // Resolving a Uri needs the context; a null result skips the item below.
                key = ImageCacheKey.fromUri(mContext, (Uri) obj);
            } else if (obj instanceof ImageCacheKey) {
                try {
                    // Working on a clone leaves the caller's key untouched when its type and
                    // aspect ratio are overwritten below.
                    key = ((ImageCacheKey) obj).clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            } else {
                continue;
            }

            if (key == null) {
                continue;
            }

            for (int type : mThumbnailTypes) {
                String logHeader = String.format(Locale.getDefault(), "[%s]->[obj:%s]->[type:%d]: ", this, obj, type);

                // The same key object is retyped for each type, so the list stores clones;
                // contains compares through ImageCacheKey.equals, so a duplicate item or a
                // repeated type is handled once.
                key.mThumbnailType = type;
                //make sure at most only one copy of request with same hint is stored in the array list.
                if (keys.contains(key)) {
                    continue;
                }
                try {
                    keys.add(key.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

                // The 0.5 height-to-width ratio set here is read later by decodeOriginal to crop
                // to a 2:1 shape; media that fail either check skip this type only.
                if (type == 16) {
                    //Special for panorama, make sure it is a sphere panorama
                    if (PanoramaUtils2.isPanorama360Supported() && PanoramaUtils2.isPanoramaMedia(key.mFilePath)) {
                        key.mHeightOverWidth = 0.5f;
                    } else {
                        continue;
                    }
                }

                // Cached pairs are not decoded again, so running a clone over the same batch only
                // fills the gaps.
                if (mCacheService.isCacheExisting(key)) {
                    continue;
                }

                Bitmap bitmap = decodeOriginal(key);
                // A failed decode skips only this pair and does not change the result.
                if (bitmap == null) {
                    continue;
                }

                boolean insertSucess = mCacheService.putImageData(key, bitmap);
                Log.d(TAG, logHeader + "insertSuccess:" + insertSucess);

                // A failed store stops the whole batch: later types and items are left unprocessed
                // and the task reports false.
                if (!insertSucess) {
                    myPostExecute(false);
                    return false;
                }
            }
        }
        myPostExecute(true);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        myPostExecute(aBoolean);
    }

    /**
     * Runs on every exit of doInBackground and again from onPostExecute; a repeated call changes
     * nothing more. After this the task holds the application context in place of the caller's,
     * and the service, which holds only the shared caches; it cannot be run again, so use clone,
     * which hands both to a fresh task.
     */
    private void myPostExecute(Boolean aBoolean) {
        mContext = mContext.getApplicationContext();
    }

    /**
     * Only IMAGE and VIDEO sources are decoded; any other source type yields null, which
     * decodeOriginal treats as a failed decode.
     */
    private Bitmap decodeOriginalBasedOnSrcType(ImageCacheKey key) {
        if (key.mSrcType == ImageCacheUtils.MediaSrcType.IMAGE) {
            return decodeOriginalLocalImage(key);
        } else if (key.mSrcType == ImageCacheUtils.MediaSrcType.VIDEO) {
            return decodeOriginalLocalVideo(key);
        } else {
            return null;
        }
    }

    /**
     * Needs a type and a non-empty file path. For types 11 and 13, if the embedded Exif thumbnail
     * is missing, unreadable or rejected by decodeIfBigEnough for the target size, decoding falls
     * back to decodeThumbnail on the whole file.
     */
    private Bitmap decodeOriginalLocalImage(ImageCacheKey key) {
        if (key == null || key.mThumbnailType == -1) {
            return null;
        }

        if (key.mFilePath == null || key.mFilePath.equals("")) {
            return null;
        }

        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        int targetSize = ImageCacheUtils.getThumbnailRealSize(key.mThumbnailType);

        //Exif thumbnail is compressed as jpeg, we can extract it out directly and decode again.
        if (key.mThumbnailType == 11 || key.mThumbnailType == 13) {
            byte[] bytes = null;
            ExifInterface exif = new ExifInterface();
            // Read failures are logged and leave bytes null, so they fall through to the full
            // decode.
            try {
                exif.readExif(key.mFilePath);
                bytes = exif.getThumbnail();
            } catch (FileNotFoundException e) {
                Log.w(TAG, "failed to find file to read thumbnail: " + key.mFilePath);
            } catch (IOException e) {
                Log.w(TAG, "failed to get thumbnail from: " + key.mFilePath);
            }
            if (bytes != null) {
                bitmap = ImageCacheUtils.decodeIfBigEnough(bytes, options, targetSize);
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }

        bitmap = ImageCacheUtils.decodeThumbnail(key.mFilePath, options, targetSize, key.mThumbnailType);

        return bitmap;
    }

    private Bitmap decodeOriginalLocalVideo(ImageCacheKey key) {
        // When webm thumbnails are unsupported, the video icon is drawn at its own size, centred
        // on a 256 by 192 black bitmap: a 64 by 64 icon gives dx = (256 - 64) * 0.5 = 96 and dy =
        // (192 - 64) * 0.5 = 64. The icon is recycled once drawn.
        if (!ImageCacheUtils.isSupportWebmThumbnail() && key.mFilePath.endsWith(".webm")) {
            Bitmap target = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.asus_gallery_drawer_video_normal);
            float scale = 1.0f;

            int targetWidth = 256;
            int targetHeight = 192;
            Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(output);
            float dx = (targetWidth - target.getWidth() * scale) * 0.5f;
            float dy = (targetHeight - target.getHeight() * scale) * 0.5f;
            Paint paint = new Paint();

            paint.setColor(Color.BLACK);
            canvas.drawPaint(paint);
            canvas.drawBitmap(target, dx, dy, null);
            target.recycle();
            return output;
        }

        // MediaMetadataRetriever is accessed through reflection
        Class<?> mediaMetadataRetriever_class = null;
        Bitmap bitmap = null;
        Object retriever = null;
        try {
            mediaMetadataRetriever_class = Class.forName("android.media.MediaMetadataRetriever");
            retriever = mediaMetadataRetriever_class.newInstance();

            mediaMetadataRetriever_class.getMethod("setDataSource", String.class).invoke(retriever, key.mFilePath);

            // SDK 9 and below use captureFrame; later versions prefer the embedded picture and
            // fall back to getFrameAtTime with no arguments when there is none or it does not
            // decode.
            if (Build.VERSION.SDK_INT <= 9) {
                bitmap = (Bitmap) mediaMetadataRetriever_class.getMethod("captureFrame").invoke(retriever);
            } else {
                byte[] data = (byte[]) mediaMetadataRetriever_class.getMethod("getEmbeddedPicture").invoke(retriever);
                if (data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                if (bitmap == null) {
                    bitmap = (Bitmap) mediaMetadataRetriever_class.getMethod("getFrameAtTime").invoke(retriever);
                }
            }

        } catch (IllegalArgumentException ex) {
            // Runtime errors, IllegalArgumentException included, end the decode with null and are
            // not logged.
            return null;
        } catch (RuntimeException ex) {
            return null;
        } catch (InstantiationException e) {
            Log.e(TAG, "createVideoThumbnail", e);
            return null;
        } catch (InvocationTargetException e) {
            Log.e(TAG, "createVideoThumbnail", e);
            return null;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "createVideoThumbnail", e);
            return null;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "createVideoThumbnail", e);
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, "createVideoThumbnail", e);
            return null;
        } finally {
            try {
                if (retriever != null) {
                    mediaMetadataRetriever_class.getMethod("release").invoke(retriever);
                }
            } catch (Exception ex) {
            }
        }

        return bitmap;
    }

    private Bitmap decodeOriginal(ImageCacheKey key) {
        Bitmap bitmap = null;

        // The gallery path is what putImageData keys the stored entry on, so without one there is
        // nothing to store.
        if (key == null || key.mGalleryPath == null || key.mGalleryPath.equals("")) {
            return null;
        }

        Bitmap originBitmap = null;

        originBitmap = decodeOriginalBasedOnSrcType(key);

        // Retry decoding local images a couple of times
        if (originBitmap == null && key.mGalleryPath.contains("local/image")) {
            // After a failed first decode, two more attempts follow, each after a 30 ms wait, so
            // at most three decodes and about 60 ms of waiting; an interrupt during a wait is
            // printed and the retries go on.
            for (int i = 0; i < 2; i++) {
                try {
                    TimeUnit.MILLISECONDS.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                originBitmap = decodeOriginalBasedOnSrcType(key);
                if (originBitmap != null) {
                    break;
                }
            }
        }

        if (originBitmap == null) {
            return null;
        }

        // Types 11 and 16 are scaled by their short side to the type's size, then cropped. Type 16
        // with a ratio other than 1 gets Rect(0, 0, (int) (1 / ratio), 1) as its shape, so a ratio
        // of 0.5 gives a 2 by 1 rectangle; type 11, and type 16 at ratio 1, get a square crop with
        // a default Point.
        if (key.mThumbnailType == 11 || key.mThumbnailType == 16) {
            bitmap = ImageCacheUtils.resizeDownBySmallSideLength(originBitmap,
                    ImageCacheUtils.getThumbnailRealSize(key.mThumbnailType), true);

            if (key.mThumbnailType == 16 && key.mHeightOverWidth != 1.0f) {
                Rect cropRect = new Rect(0, 0, (int) (1 / key.mHeightOverWidth), 1);
                bitmap = ImageCacheUtils.cropBitmap(cropRect, bitmap, new Matrix(), true);
            } else {
                bitmap = ImageCacheUtils.cropBySquareWithPosition(bitmap, true, new Point());
            }
        } else {
            // Other types are only scaled down to their type's side length, without cropping.
            int targetSize = ImageCacheUtils.getThumbnailRealSize(key.mThumbnailType);
            bitmap = ImageCacheUtils.resizeDownBySideLength(originBitmap, targetSize, true);
        }
        return bitmap;
    }
}
