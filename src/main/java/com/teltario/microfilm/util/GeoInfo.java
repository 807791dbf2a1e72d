/*
 * Reads system properties through reflection on android.os.SystemProperties and tests them to tell
 * a China SKU or a CTA build.
 */
package com.teltario.microfilm.util;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * The device's region from its system properties: a China SKU, or a CTA build.
 */
public class GeoInfo {
    private static final String TAG = "GeoInfo";

    private static String get(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class, String.class);
            // The static get(key, default) is invoked with no receiver; a missing property gives
            // the empty default.
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            Log.w(TAG, "read " + key + " failed: " + e.getMessage());
            // On any reflection failure the empty string makes every prefix and equality test
            // below false.
            return "";
        }
    }

    public static boolean isCNSku() {
        String sku = get("ro.build.asus.sku").toLowerCase();
        String productName = get("ro.product.name").toLowerCase();
        String region = get("ro.build.asus.oem.region").toLowerCase();
        // Values are lower-cased first, so an upper-case "CN" prefix matches too.
        if (region.startsWith("cn")) {
            return true;
        }
        return sku.startsWith("cn") || sku.startsWith("cucc")
                || productName.startsWith("cn") || productName.startsWith("cucc");
    }

    public static boolean isCTA() {
        return TextUtils.equals(get("ro.asus.cta"), "1")
                || TextUtils.equals(get("persist.sys.cta.security"), "1");
    }
}
