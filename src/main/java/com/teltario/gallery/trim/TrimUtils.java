/*
 * Checks whether an external trim editor activity exists and its package is enabled, keeps the
 * answers in two static Boolean caches, and launches that editor for a result. A call to
 * checkEditorAvailable with a non-null context refreshes both caches, the video-editor one first.
 * The isSupport* methods and both start methods pass null, so they only read the caches and report
 * false until such a refresh has run. isFileSupportTrim is a separate filter on MIME type and file
 * name.
 */
package com.teltario.gallery.trim;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.util.AutoBrightnessControl;
import com.teltario.gallery.util.EPhotoUtils;

import java.util.List;

public class TrimUtils {
    private static final String TAG = "TrimUtils";

    /**
     * Tri-state cache: null means no probe with a context has run yet, which the readers report as
     * false.
     */
    private static Boolean sIsEditorAvailable = null;
    /**
     * Refreshed only through checkEditorAvailable, because checkVideoEditorAvailable is private
     * and every other caller passes null.
     */
    private static Boolean sIsVideoEditorAvailable = null;

    public static boolean checkEditorAvailable(Context context) {    // A null context only returns the cached result
        // Runs first so that one call with a context fills both caches; with a null context it
        // only reads the cache and its result is dropped.
        checkVideoEditorAvailable(context);

        final boolean result = false;
        if (context == null) {    // Check sIsEditorAvailable only when context is null
            return sIsEditorAvailable != null ? sIsEditorAvailable : result;
        }

        final Intent intent = new Intent("com.teltario.ephotoburst.ACTION_TRIM");
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Any activity resolving the action counts; a null or empty list stores false.
        sIsEditorAvailable = infos != null && infos.size() > 0;

        Log.d(TAG, "checkEditorAvailable: [com.teltario.ephotoburst.app.TrimEditorActivity] found:" + sIsEditorAvailable);

        // Being resolvable is not enough: the owning package must also be enabled, and that answer
        // overwrites the cache.
        if (sIsEditorAvailable) {
            sIsEditorAvailable = EPhotoUtils.isAppEnabled(context, "com.teltario.ephotoburst");
            Log.d(TAG, "checkEditorAvailable: [com.teltario.ephotoburst.app.TrimEditorActivity] enabled:" + sIsEditorAvailable);
        }

        return sIsEditorAvailable;
    }

    public static boolean isSupportTrim() {
        return checkEditorAvailable(null);
    }
    public static boolean isSupportTrimForVideoEditor() {
        return checkVideoEditorAvailable(null);
    }

    /**
     * Returns false when the cached probe is false or the launch throws ActivityNotFoundException;
     * the file path travels as an extra under the ACTION_ATTACH_DATA key.
     */
    public static boolean startEditor(Activity context, Uri uri, String filePath, int requestCode) {
        if (!isSupportTrim()) {
            Log.w(TAG, "startSlowMotionEditor: sIsEditorAvailable is false");
            return false;
        }

        try {
            Intent intent = AutoBrightnessControl.getIntentWithBrightnessInfo(context, null);
            // The component is set explicitly and the probed action is not put on this intent, so
            // the probe only gates the launch.
            intent.setClassName("com.teltario.ephotoburst", "com.teltario.ephotoburst.app.TrimEditorActivity");
            intent.setData(uri);
            intent.putExtra(Intent.ACTION_ATTACH_DATA, filePath);
            context.startActivityForResult(intent,requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "startEditor ActivityNotFoundException");
            return false;
        }
    }


    /**
     * Both cached probes must be true; startMS and endMS are passed through unchanged as long
     * extras.
     */
    public static boolean startEditorForVideoEditor(Activity context, Uri uri, long startMS, long endMS, int requestCode) {
        if (!isSupportTrim()) {
            Log.w(TAG, "startEditorForVideoEditor: sIsEditorAvailable is false");
            return false;
        }

        if (!isSupportTrimForVideoEditor()) {
            Log.w(TAG, "startEditorForVideoEditor: sIsVideoEditorAvailable is false");
            return false;
        }

        try {
            Intent intent = AutoBrightnessControl.getIntentWithBrightnessInfo(context, null);
            intent.setClassName("com.teltario.ephotoburst", "com.teltario.ephotoburst.app.TrimEditorActivity");
            intent.setData(uri);

            intent.putExtra("KEY_START_MS", startMS);
            intent.putExtra("KEY_END_MS", endMS);
            // toUpperCase() with no argument uses the default locale.
            intent.putExtra("KEY_EXPORT_TITLE", context.getString(R.string.trim_action).toUpperCase());
            context.startActivityForResult(intent, requestCode);

            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "startEditorForVideoEditor ActivityNotFoundException");
            return false;
        }
    }

    public static boolean isFileSupportTrim(String displayName, String mime) {
        // 3g2 files are not supported
        boolean isFileSupportTrim = mime != null && mime.compareToIgnoreCase("video/mp4") == 0;

        // Worked cases: ("a.mp4", "video/mp4") gives true; ("a.3G2", "VIDEO/MP4") gives false; a
        // null mime gives false; a null name with an mp4 mime gives true.
        return isFileSupportTrim && !(displayName != null && displayName.toLowerCase().endsWith(".3g2"));
    }
    /**
     * Same probe as checkEditorAvailable, but for the video-editor action and its own cache.
     */
    private static boolean checkVideoEditorAvailable(Context context) {    // A null context only returns the cached result
        final boolean result = false;

        if (context == null) {    // Check sIsVideoEditorAvailable only when context is null
            return sIsVideoEditorAvailable != null ? sIsVideoEditorAvailable : result;
        }

        final Intent intent = new Intent("com.teltario.ephotoburst.ACTION_TRIM_FOR_VIDEO_EDITOR");
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        sIsVideoEditorAvailable = infos != null && infos.size() > 0;

        Log.d(TAG, "checkEditorAvailable: [com.teltario.ephotoburst.app.TrimEditorActivity] found:" + sIsVideoEditorAvailable);

        if (sIsVideoEditorAvailable) {
            sIsVideoEditorAvailable = EPhotoUtils.isAppEnabled(context, "com.teltario.ephotoburst");
            Log.d(TAG, "checkEditorAvailable: [com.teltario.ephotoburst.app.TrimEditorActivity] enabled:" + sIsVideoEditorAvailable);
        }

        return sIsVideoEditorAvailable;
    }

}
