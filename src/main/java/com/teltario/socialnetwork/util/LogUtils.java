/*
 * Wraps android.util.Log so messages are emitted only on userdebug builds, each with its tag
 * prefixed by "SNEngine-". Overloads that take arguments format the message through a per-thread
 * ReusableFormatter. That formatting happens only inside the DEBUG check, so other builds skip it.
 */
package com.teltario.socialnetwork.util;

import android.os.Build;
import android.util.Log;

import java.util.Formatter;

public class LogUtils {
    /**
     * Fixed at class load from Build.TYPE; every logging method checks it.
     */
    public static final boolean DEBUG = Build.TYPE.equals("userdebug");
    private static String TAG = "SNEngine-";

    /**
     * One formatter per thread, because Formatter and its StringBuilder are not thread-safe; each
     * thread builds its own on its first get().
     */
    private static final ThreadLocal<ReusableFormatter> mThreadLocalFormatter =
            new ThreadLocal<ReusableFormatter>() {
                @Override
                protected ReusableFormatter initialValue() {
                    return new ReusableFormatter();
                }
            };

    private static class ReusableFormatter {

        private Formatter mFormatter;
        private StringBuilder mBuilder;

        public ReusableFormatter() {
            mBuilder = new StringBuilder();
            mFormatter = new Formatter(mBuilder);
        }

        public String format(String format, Object... args) {
            mFormatter.format(format, args);
            String value = mBuilder.toString();
            // Resets the builder so the next call starts empty; without this, every result would
            // also contain all earlier messages from that thread.
            mBuilder.setLength(0);
            return value;
        }
    }

    /**
     * Follows java.util.Formatter syntax, so a placeholder with no matching argument throws.
     */
    public static String format(String format, Object... args) {
        return mThreadLocalFormatter.get().format(format, args);
    }

    public static void debug(String tag, String strLog) {
        if (DEBUG) {
            Log.d(TAG + tag, strLog);
        }
    }

    public static void debug(String tag, String strLog, Object... args) {
        if (DEBUG) {
            Log.d(TAG + tag, format(strLog, args));
        }
    }

    /**
     * Behaves the same as debug(String, String).
     */
    public static void d(String strTag, String strLog) {
        if (DEBUG) {
            Log.d(TAG + strTag, strLog);
        }
    }

    public static void d(String strTag, String strLog, Object... args) {
        if (DEBUG) {
            Log.d(TAG + strTag, format(strLog, args));
        }
    }

    public static void i(String strTag, String strLog) {
        if (DEBUG) {
            Log.i(TAG + strTag, strLog);
        }
    }

    public static void w(String strTag, String strLog) {
        if (DEBUG) {
            Log.w(TAG + strTag, strLog);
        }
    }

    public static void e(String strTag, String strLog) {
        if (DEBUG) {
            Log.e(TAG + strTag, strLog);
        }
    }

}
