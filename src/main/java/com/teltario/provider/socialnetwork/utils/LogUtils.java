/*
 * Forwards debug, warning and error messages to the Android log, adding one fixed prefix to every
 * tag so that all entries from this provider can be filtered together.
 */
package com.teltario.provider.socialnetwork.utils;

import android.util.Log;

public class LogUtils {
    public static void d(String tag, String message) {
        Log.d("SocialNetworkProvider - " + tag, message);
    }

    public static void w(String tag, String message) {
        Log.w("SocialNetworkProvider - " + tag, message);
    }

    public static void e(String tag, String message) {
        Log.e("SocialNetworkProvider - " + tag, message);
    }
}
