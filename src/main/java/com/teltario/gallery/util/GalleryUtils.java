package com.teltario.gallery.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.WindowInsets;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Feature checks of the gallery's background work.
 */
public class GalleryUtils {
    private static final String MLMODEL_PACKAGE = "com.teltario.mlmodel";

    /**
     * Scene inference runs on devices that are not low on memory.
     */
    public static boolean isInferenceSupported(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am == null || !am.isLowRamDevice();
    }

    /**
     * Moments are chosen by their photos' scores and scene labels. Scoring is the moments' current
     * mode: ImageClusteringService removes the events of the rule-based mode before it (type 3)
     * once, on its first run, which only holds with scoring on.
     */
    public static boolean isMomentScoringEnabled() {
        return true;
    }

    /**
     * Semantic search needs the installed, enabled model service.
     */
    public static boolean isSemanticSearchSupported(Context context) {
        return isAppEnabled(context, MLMODEL_PACKAGE);
    }

    /**
     * People clustering runs as scheduled jobs where the job scheduler is there.
     */
    public static boolean isSupportJobSchedulePeople(Context context) {
        return context.getSystemService(Context.JOB_SCHEDULER_SERVICE) instanceof JobScheduler;
    }

    /**
     * The clustering progress is shown as a notification.
     */
    public static boolean shouldHideNotification() {
        return false;
    }

    /**
     * The location album's switch of the system albums' settings (shown until switched off).
     */
    public static boolean isLocationAlbumEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_location_album", true);
    }

    public static boolean isAppEnabled(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Density-independent pixels to the screen's pixels. */
    public static int toPixels(int dp) {
        return Math.round(toPixelsFloat(dp));
    }

    public static float toPixelsFloat(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Whether the screen the activity shows on has a display cutout (notch).
     */
    public static boolean hasNotch(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    /**
     * The notch's height: the status bar's, which holds it.
     */
    public static int getNotchHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * The clockwise rotation in degrees that the image's Exif orientation asks for, 0 when it
     * has none or can't be read.
     */
    public static int getImageOrientation(Context context, Uri uri) {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            return is == null ? 0 : new ExifInterface(is).getRotationDegrees();
        } catch (IOException | SecurityException e) {
            return 0;
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Whether the device's location setting is on, so that places can be found.
     */
    public static boolean isGeoEnabled() {
        LocationManager lm = (LocationManager) com.teltario.gallery.app.EPhotoAppImpl.getAppContext()
                .getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }
}
