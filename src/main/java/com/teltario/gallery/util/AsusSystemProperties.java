/*
 * Finds the hidden platform class by reflection, keeps its get(String, String) method, and answers
 * named properties through it. The three flag methods compare single properties against fixed
 * values.
 */
package com.teltario.gallery.util;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads the platform's system properties (the hidden android.os.SystemProperties) by
 * reflection. A property that is unset, or cannot be read, is the empty string.
 */
public class AsusSystemProperties {
    private static final String TAG = "AsusSystemProperties";
    private static Method sGet;

    public static String get(String key) {
        return get(key, "");
    }

    /**
     * Synchronized, so the cached Method is looked up and stored by one thread at a time.
     */
    public static synchronized String get(String key, String def) {
        try {
            if (sGet == null) {
                sGet = Class.forName("android.os.SystemProperties")
                        .getMethod("get", String.class, String.class);
            }
            String value = (String) sGet.invoke(null, key, def);
            // A null answer falls back to the caller's default.
            return value == null ? def : value;
        } catch (Exception e) {
            // A failure in the lookup or in the call both end here; sGet stays null after a failed
            // lookup, so the next call tries again.
            Log.w(TAG, "cannot read " + key, e);
            return def;
        }
    }

    public static boolean isCNSku() {
        // The value is lower-cased first, so values starting "CN" or "cn" both match.
        return get("ro.build.asus.sku").toLowerCase().startsWith("cn");
    }

    public static boolean isCTA() {
        return "1".equals(get("ro.asus.cta"));
    }

    public static boolean isUserDebug() {
        return "userdebug".equals(get("ro.build.type"));
    }
}
