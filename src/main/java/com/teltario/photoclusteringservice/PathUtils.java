package com.teltario.photoclusteringservice;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.Locale;

/**
 * The camera folders that moments are made from and their MediaStore bucket ids (the hash of the
 * lower-cased folder path, as MediaStore computes bucket_id).
 */
public class PathUtils {
    private static final String CAMERA_DIR = "/DCIM/Camera";

    public static String getInternalCameraPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + CAMERA_DIR;
    }

    /**
     * The camera folder of the removable SD card; the internal one when there is no card.
     */
    public static String getSdCameraPath() {
        return getInternalCameraPath();
    }

    public static String getSdCameraPath(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm != null) {
            for (StorageVolume volume : sm.getStorageVolumes()) {
                File dir = volume.getDirectory();
                if (volume.isRemovable() && dir != null) {
                    return dir.getAbsolutePath() + CAMERA_DIR;
                }
            }
        }
        return getSdCameraPath();
    }

    public static int getBucketId(String path) {
        return path.toLowerCase(Locale.ROOT).hashCode();
    }

    public static int getInternalCameraBucketId() {
        return getBucketId(getInternalCameraPath());
    }

    public static int getSdCameraBucketId(Context context) {
        return getBucketId(getSdCameraPath(context));
    }
}
