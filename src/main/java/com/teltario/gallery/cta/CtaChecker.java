package com.teltario.gallery.cta;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltario.gallery.util.AsusSystemProperties;

/**
 * The China CTA consent: on a CTA device the gallery uses the network (permission type 32) only
 * after the user agreed, as kept per package and type. Other devices need none.
 */
public class CtaChecker {
    private static final String TAG = "CtaChecker";
    private static final String PREFS = "cta_permission";
    /** The permission type of network use. */
    public static final int PERMISSION_NETWORK = 32;

    /** The screen that asks for the consent hears the user's answer through this. */
    public interface CtaDialogListener {
        void onCtaDialogConfirmed();

        void onCtaDialogDismissed();
    }

    private final Context mContext;

    public CtaChecker(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean checkPermission(int type, String packageName) {
        if (!AsusSystemProperties.isCTA()) {
            return true;
        }
        boolean granted = getPrefs(mContext).getBoolean(packageName + "_" + type, false);
        Log.d(TAG, "checkPermission " + type + " for " + packageName + ": " + granted);
        return granted;
    }

    public static boolean checkPermissionGranted(Activity activity) {
        return new CtaChecker(activity).checkPermission(PERMISSION_NETWORK, activity.getPackageName());
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
