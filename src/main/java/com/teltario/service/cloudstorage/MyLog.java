package com.teltario.service.cloudstorage;

import android.util.Log;

/**
 * Log front of the cloud storage service. d() with a flag writes only when the flag is set; the
 * others always write.
 */
public class MyLog {

    public static void d(String tag, String msg, boolean show) {
        if (show) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
