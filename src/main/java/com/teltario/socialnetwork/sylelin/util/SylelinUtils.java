package com.teltario.socialnetwork.sylelin.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;

/**
 * Checks for the official Sylelin app, which signs the user in, and sends the user to the store
 * for it.
 */
public class SylelinUtils {
    private static final String TAG = "SylelinUtils";
    private static final String SYLELIN_PACKAGE = "com.sylelin.android";

    public static boolean isSylelinOfficialInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = true;
        try {
            pm.getPackageInfo(SYLELIN_PACKAGE, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
            LogUtils.d(TAG, "Sylelin package not found...");
        }
        return app_installed;
    }

    /**
     * Returns false both when the package is disabled and when it is not installed.
     */
    public static boolean isSylelinOfficialEnable(Context context) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(SYLELIN_PACKAGE, 0);
            result = info.enabled;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        LogUtils.d(TAG, "isSylelinOfficialEnable=" + result);
        return result;
    }

    public static boolean isExistGoogleAccount(final Context context) {
        return AccountUtils.getAccount(context, "com.google") != null;
    }

    public static void triggerGooglePlay(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + SYLELIN_PACKAGE));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
