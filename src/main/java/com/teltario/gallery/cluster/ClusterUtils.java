/*
 * Static helpers for face clustering. They register the two JobScheduler jobs (one while charging
 * and idle, one on image changes), read the battery level and recognise smart-album pages. They
 * also persist an ImageFeature as provider rows and turn an image file into face features.
 * getFaceFeature decodes a downsampled bitmap, reads the file's EXIF orientation through
 * getImageOrientation and passes both to FaceSDK.extractImageFeatures.
 */
package com.teltario.gallery.cluster;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.teltario.gallery.app.ActivityState;
import com.teltario.gallery.data.DecodeUtils;
import com.teltario.gallery.provider.SmartFaceProviderHelper;
import com.teltario.gallery.provider.SmartFeatureProviderHelper;
import com.sensetime.faceapi.model.FaceOrientation;
import com.sensetime.faceapi.model.IFaceFeatureInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.List;

public class ClusterUtils {
    private static final String TAG = ClusterUtils.class.getSimpleName();

    private static final int CHARGING_JOB_DELAY_MILLIS = 30 * 1000;

    /**
     * Registers job 101, which runs ChargingClusterJob no sooner than 30 seconds later and only
     * while the device is charging and idle. Without force, a pending job 101 is left alone and 0
     * is returned. Otherwise the JobScheduler result is returned: RESULT_SUCCESS (1) or
     * RESULT_FAILURE (0), so 0 means skipped or rejected. Scheduling an existing id replaces that
     * job, so force restarts its delay.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static int scheduleChargingJob(Context context, boolean force) {
        int result = 0;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (scheduler.getPendingJob(101) == null || force) {
            ComponentName serviceName = new ComponentName(context, ChargingClusterJob.class);

            JobInfo.Builder builder = new JobInfo.Builder(101, serviceName);

            builder.setMinimumLatency(CHARGING_JOB_DELAY_MILLIS);
            builder.setRequiresCharging(true);
            builder.setRequiresDeviceIdle(true);

            result = scheduler.schedule(builder.build());
            Log.i(TAG, "register charging job scheduler service result: " + result);
        } else {
            Log.e(TAG, "skip register charging job scheduler");
        }

        return result;
    }

    /**
     * Registers job 102, which runs NewPictureClusterJob when MediaStore external images change.
     * FLAG_NOTIFY_FOR_DESCENDANTS makes changes to single image URIs under that collection fire it
     * too. A pending job 102 is kept and 0 is returned. A content-trigger job fires once per batch
     * of changes and is not kept after it runs, so later changes are seen only if it is scheduled
     * again.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static int scheduleNewPictureJob(Context context) {
        int result = 0;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (scheduler.getPendingJob(102) == null) {
            ComponentName serviceName = new ComponentName(context, NewPictureClusterJob.class);

            JobInfo.Builder builder = new JobInfo.Builder(102, serviceName);

            builder.addTriggerContentUri(
                    new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));

            result = scheduler.schedule(builder.build());
            Log.i(TAG, "register new picture job scheduler service result: " + result);
        } else {
            Log.e(TAG, "skip register new picture job scheduler");
        }

        return result;
    }

    /**
     * Releases the face engine that the people pages share.
     */
    public static void destroy() {
        // The fields go back to null, so the FaceSDK getters rebuild each engine on its next use.
        FaceSDK.getFaceSDK().release();
    }

    public static int getBatteryLevel(Context context) {
        int batteryLevel = 50; // unknown battery level
        // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything. A null intent means no such broadcast exists yet, so 50 is kept.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if ((level != -1) && (scale != -1)) {
                // Percent by integer division: level 45 and scale 100 give 45, and level 3 and
                // scale 4 give 300/4 = 75. Multiplying first keeps the precision that level /
                // scale * 100 would lose.
                batteryLevel = level * 100 / scale;
            } else {
                Log.w(TAG, "WTF I can't get battery level");
            }
        }
        return batteryLevel;
    }

    /**
     * True when the "media-path" or the "media-set-path" string in the activity's data contains
     * "/smart/". A missing key counts as no match.
     */
    public static boolean isSmartAlbum(ActivityState activity) {
        String mediaPath = activity.getData().getString("media-path");
        String mediaSetPath = activity.getData().getString("media-set-path");
        if (mediaPath != null && mediaPath.contains("/smart/")) {
            return true;
        } else if (mediaSetPath != null && mediaSetPath.contains("/smart/")) {
            return true;
        }
        return false;
    }

    /**
     * A face gets a face row and then a feature row whose extracted_id is the id returned by the
     * first insert, so the two inserts must run in this order. A faceless image gets only the face
     * row, marked with emotion_type 0.
     */
    public static void storeExtractedFeature(Context context, ImageFeature imageFeature) {
        ContentValues values = new ContentValues();
        values.put("image_id", imageFeature.getImageID());
        values.put("image_file_path", imageFeature.getImagePath());
        values.put("title", imageFeature.getTitle());
        values.put("datetaken", imageFeature.getDateTaken());

        if (!imageFeature.isFaceless()) {
            values.put("face_rect", imageFeature.getFaceRectString());
            // emotion_score takes getFaceQuality, the qual given to the detection constructor.
            // face_quality below takes getQuality, the attribute quality.
            values.put("emotion_score", imageFeature.getFaceQuality());
            values.put("emotion_type", 1);
            values.put("cover", imageFeature.getCover());
            values.put("face_quality", imageFeature.getQuality());
            long extractId = SmartFaceProviderHelper.insert(context.getContentResolver(),  values);

            values = new ContentValues();
            values.put("extracted_id", extractId);
            values.put("feature", imageFeature.getFeature());
            SmartFeatureProviderHelper.insert(context.getContentResolver(),  values);
        } else {
            // 1 common face, 0 faceless
            values.put("emotion_type", 0);
            SmartFaceProviderHelper.insert(context.getContentResolver(),  values);
        }
    }

    /**
     * Any failure, such as a missing or unreadable file, is logged and gives FaceOrientation.UP.
     */
    public static FaceOrientation getImageOrientation(String path) {
        FaceOrientation faceOri = FaceOrientation.UP;

        try {
            ExifInterface ei = new ExifInterface(path);
            faceOri = getFaceOrientation(ei);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            Log.w(TAG, path + " cannot get image orientation");
        }

        Log.i(TAG, "getImageOrientation: " + faceOri + ", path=" + path);
        return faceOri;
    }

    public static FaceOrientation getImageOrientation(Context context, Uri imageUri) {
        FaceOrientation faceOri = FaceOrientation.UP;

        // try-with-resources closes the descriptor and the stream on every path, including the
        // early return when the resolver gives no descriptor.
        try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(imageUri, "r")) {
            if (fd == null) {
                Log.e(TAG, "getImageOrientation, ParcelFileDescriptor null");
                return faceOri;
            }
            FileDescriptor fileDescriptor = fd.getFileDescriptor();
            try (FileInputStream in = new FileInputStream(fileDescriptor)) {
                ExifInterface ei = new ExifInterface(in);
                faceOri = getFaceOrientation(ei);
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            Log.w(TAG, imageUri.toString() + " cannot get image orientation");
        }

        Log.i(TAG, "getImageOrientation: " + faceOri + ", path=" + imageUri.toString());
        return faceOri;
    }

    /**
     * A missing orientation tag reads as ORIENTATION_NORMAL, and any value not listed stays UP.
     * The four mirrored values map to a direction with no mirroring.
     */
    private static FaceOrientation getFaceOrientation(ExifInterface ei) {
        FaceOrientation faceOri = FaceOrientation.UP;
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                faceOri = FaceOrientation.UP;
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                faceOri = FaceOrientation.LEFT;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                faceOri = FaceOrientation.DOWN;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                faceOri = FaceOrientation.RIGHT;
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                faceOri = FaceOrientation.UP;
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                faceOri = FaceOrientation.DOWN;
                break;

            case ExifInterface.ORIENTATION_TRANSPOSE:
                faceOri = FaceOrientation.LEFT;
                break;

            case ExifInterface.ORIENTATION_TRANSVERSE:
                faceOri = FaceOrientation.RIGHT;
                break;

            default:
                break;
        }
        return faceOri;
    }

    /**
     * Returns the faces FaceSDK finds in the image at path. It returns null when getBitmapScale
     * gives 0, decoding fails, the bitmap has no Config or no face is detected. extractedId
     * becomes the SDK's mediaStoreID argument, and inSampleSize goes along so face rects can be
     * scaled back to the full image.
     */
    public static List<IFaceFeatureInfo> getFaceFeature(Context context, FaceSDK sdk, int extractedId, String path, String title, long dateTaken) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int inSampleSize = FileUtils.getBitmapScale(path);
        if (inSampleSize == 0) {
             return null;
        }
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = DecodeUtils.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        // A null config means the pixels are in none of the Bitmap.Config formats, so such bitmaps
        // are skipped before colour conversion.
        if (bitmap.getConfig() == null) {
            return null;
        }

        return sdk.extractImageFeatures(context, extractedId, path, title, dateTaken, bitmap, inSampleSize, ClusterUtils.getImageOrientation(path));
    }
}
