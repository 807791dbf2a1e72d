package com.teltario.gallery.util;

import android.util.Log;

/**
 * The gallery's log calls; debug and info lines are written only when the tag is loggable at
 * that level or the build is a debug one.
 */
public class DebugLog {
    private static boolean isDebug(String tag, int level) {
        return com.teltario.gallery.common.Utils.isUserdebug() || Log.isLoggable(tag, level);
    }

    public static void d(String tag, String msg) {
        if (isDebug(tag, Log.DEBUG)) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (isDebug(tag, Log.INFO)) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
