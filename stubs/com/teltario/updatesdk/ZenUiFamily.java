package com.teltario.updatesdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the vendor's update SDK (ZenUI family: the list of the vendor's apps to install or
 * update, opened from the gallery's menu; not served by any registry). Plain stand-in: the menu
 * item keeps its title, and launching finds no family app on this machine, so nothing opens.
 */
public class ZenUiFamily {
    private static final String TAG = "ZenUiFamily";

    private static boolean sGAEnable;

    public static String getZenUiFamilyTitle() {
        return "ZenUI family";
    }

    public static void setGAEnable(boolean enable) {
        sGAEnable = enable;
    }

    public static void launchZenUiFamily(Context context) {
        Log.w(TAG, "no ZenUI family app on this device, tracking=" + sGAEnable);
    }
}
