package com.teltario.gallery.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The wireless-media API level that an installed app (PlayTo) offers: its meta-data
 * "WirelessMediaAPILevel", 1 when it names none, 0 when the app is not installed.
 */
public class WirelessMediaAPILevelChecker {
    private static final String TAG = "WirelessMediaAPILevelChecker";

    public static int getWirelessAPILevel(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (info.metaData == null) return 1;
            return info.metaData.getInt("WirelessMediaAPILevel", 1);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, packageName + " is not installed");
            return 0;
        }
    }
}
