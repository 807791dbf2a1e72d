package editor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * The trim editor of the companion app (com.teltario.ephotoburst), which the video editor opens
 * to trim its clip.
 */
public class EditorFeatures {
    private static final String TAG = "EditorFeatures";
    private static final String PACKAGE = "com.teltario.ephotoburst";
    private static final String TRIM_ACTIVITY = PACKAGE + ".app.TrimEditorActivity";

    private static boolean sSupported;
    private static boolean sEnabled;

    public static void init(Context context) {
        Intent intent = new Intent().setClassName(PACKAGE, TRIM_ACTIVITY);
        PackageManager pm = context.getPackageManager();
        sSupported = !pm.queryIntentActivities(intent, 0).isEmpty();
        try {
            sEnabled = pm.getApplicationInfo(PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            sEnabled = false;
        }
    }

    public static boolean isSupported() {
        return sSupported;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static boolean launchTrim(Activity activity, Uri uri, long startMs, long endMs, int requestCode) {
        Intent intent = new Intent().setClassName(PACKAGE, TRIM_ACTIVITY);
        intent.setData(uri);
        intent.putExtra("KEY_START_MS", startMs);
        intent.putExtra("KEY_END_MS", endMs);
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "launchTrim", e);
            return false;
        }
    }
}
