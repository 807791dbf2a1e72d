package com.teltario.microfilm.preview;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * The permissions the video editor needs before it opens a clip.
 */
public class PermissionHelper {
    /** Reading the user's videos and audio. */
    public static final int TYPE_MEDIA = 1;

    public static boolean checkPermission(Activity activity, int type) {
        if (type != TYPE_MEDIA) {
            return true;
        }
        return activity.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
