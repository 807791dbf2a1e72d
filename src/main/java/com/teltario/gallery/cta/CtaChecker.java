package com.teltario.gallery.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltario.gallery.R;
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

    /**
     * Asks for the consent to network use when it is needed and not given yet, and returns the
     * dialog shown (null when none is): agreeing keeps the consent and tells the listener
     * onCtaDialogConfirmed; refusing, or backing out, onCtaDialogDismissed.
     */
    public static Dialog requestPermission(final Activity activity, final CtaDialogListener listener) {
        if (checkPermissionGranted(activity)) {
            return null;
        }
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    getPrefs(activity).edit()
                            .putBoolean(activity.getPackageName() + "_" + PERMISSION_NETWORK, true).apply();
                    listener.onCtaDialogConfirmed();
                } else {
                    listener.onCtaDialogDismissed();
                }
            }
        };
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.cta_network_title)
                .setMessage(activity.getString(R.string.cta_network_message,
                        activity.getApplicationInfo().loadLabel(activity.getPackageManager())))
                .setPositiveButton(android.R.string.ok, answer)
                .setNegativeButton(android.R.string.cancel, answer)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCtaDialogDismissed();
                    }
                })
                .show();
    }

    /**
     * A gate of network use: runs the action when the consent is there, else asks for it and runs
     * the action once the user agreed (refused, it stays off).
     */
    public static void runWithPermission(Activity activity, final Runnable action) {
        Dialog asked = requestPermission(activity, new CtaDialogListener() {
            @Override
            public void onCtaDialogConfirmed() {
                action.run();
            }

            @Override
            public void onCtaDialogDismissed() {
            }
        });
        if (asked == null) {
            action.run();
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
