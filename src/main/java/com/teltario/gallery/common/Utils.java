package com.teltario.gallery.common;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers shared by the gallery: argument checks, clamping and quiet closing.
 */
public class Utils {
    private static final String TAG = "Utils";

    // Throws AssertionError if the input is false.
    public static void assertTrue(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }

    // Throws NullPointerException if the input is null.
    public static <T> T checkNotNull(T object) {
        if (object == null) throw new NullPointerException();
        return object;
    }

    public static boolean isNullOrEmpty(String exifMake) {
        return exifMake == null || exifMake.isEmpty();
    }

    // Returns the input value x clamped to the range [min, max].
    public static int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    public static float clamp(float x, float min, float max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    public static long clamp(long x, long min, long max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * Maps progress in [0, 1] linearly from "from" to "to", holding "from" until "anchor" is
     * reached: 0 before the anchor, then rising to 1 at progress 1.
     */
    public static float anchorLinear(float anchor, float from, float progress) {
        if (progress <= anchor) return from;
        float ratio = (progress - anchor) / (1f - anchor);
        return from + (1f - from) * clamp(ratio, 0f, 1f);
    }

    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException t) {
            Log.w(TAG, "close fail ", t);
        } catch (RuntimeException t) {
            Log.w(TAG, "close fail ", t);
        }
    }

    private static volatile Thread sRenderThread;
    private static volatile boolean sWarned;

    // EPhotoUtils.setRenderThread records the render thread here too.
    public static void setRenderThread() {
        sRenderThread = Thread.currentThread();
    }

    public static void assertNotInRenderThread() {
        if (!sWarned && Thread.currentThread() == sRenderThread) {
            sWarned = true;
            Log.w(TAG, new Throwable("Should not do this in render thread"));
        }
    }

    public static boolean isValidLocation(double latitude, double longitude) {
        // (0, 0) is valid, but we treat it as an unknown location.
        return (latitude != 0 || longitude != 0);
    }

    public static boolean isUserdebug() {
        return "userdebug".equals(Build.TYPE) || "eng".equals(Build.TYPE);
    }

    /**
     * Unparcels the extras at once, so a malformed or foreign Parcelable fails here, where it is
     * caught, and not later in the caller.
     */
    public static void parseExtrasSafely(Intent intent) {
        if (intent == null) return;
        try {
            intent.hasExtra("");
        } catch (RuntimeException e) {
            Log.w(TAG, "drop bad extras", e);
            intent.replaceExtras((android.os.Bundle) null);
        }
    }
}
