/*
 * Offers small app-level lookups through platform services: whether a package is installed, which
 * package a running process id belongs to, and the display label for a numeric account type code.
 */
package com.teltario.socialnetwork.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.teltario.socialnetwork.R;

import java.util.List;

public class AppUtils {
    final private static String TAG = AppUtils.class.getSimpleName();

    /**
     * Relies on getPackageInfo throwing NameNotFoundException for an absent package; the catch
     * leaves packageInfo null, which yields false.
     */
    public static boolean checkAppIsInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        boolean isInstalled = false;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.d("", packageName + "is not installed.");
        }

        if (packageInfo != null) {
            isInstalled = true;
            LogUtils.d("", packageName + "is already installed.");
        } else {
            isInstalled = false;
        }

        return isInstalled;
    }


    // get caller package name by pid
    public static String getPackageNameByPID(Context context, int pid) {
        // Matches pid against the running processes and treats the process name as a package name.
        // A process whose name is not a package makes getApplicationInfo throw; the exception is
        // caught inside the loop, so the scan moves on. Returns null when the list is null or
        // nothing resolves.
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = mActivityManager.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo aList : list) {
                if ((aList != null) && aList.pid == pid) {
                    try {
                        ApplicationInfo info = null;
                        PackageManager packageManager = context.getPackageManager();
                        info = packageManager.getApplicationInfo(aList.processName, PackageManager.GET_META_DATA);
                        if (info != null && info.packageName != null) {
                            PackageInfo pinfo = packageManager.getPackageInfo(info.packageName, PackageManager.GET_SIGNATURES);
                            if (pinfo != null) {
                                return pinfo.packageName;
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        return null;
    }


    /**
     * Maps type codes 1, 2, 5 and 6 to their string resources; any other code logs a warning and
     * yields an empty string rather than null.
     */
    public static String getAccountLabel(final Context context, final int nTypeCode) {
        String strName = "";
        if (nTypeCode == 2) {
            strName = context.getString(R.string.sylelin);
        } else if (nTypeCode == 1) {
            strName = context.getString(R.string.twitter);
        } else if (nTypeCode == 6) {
            strName = context.getString(R.string.flickr);
        } else if (nTypeCode == 5) {
            strName = context.getString(R.string.linkedin);
        } else {
            LogUtils.w(TAG, "getAccountLabel: unexpected sourceType:" + nTypeCode);
        }
        return strName;
    }
}
