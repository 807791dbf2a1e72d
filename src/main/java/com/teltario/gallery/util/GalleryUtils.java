package com.teltario.gallery.util;

import android.app.ActivityManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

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
        return dp * android.content.res.Resources.getSystem().getDisplayMetrics().density;
    }
}
