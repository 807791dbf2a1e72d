package com.teltario.commonres;

import java.lang.reflect.Method;

/**
 * The device's build properties. android.os.SystemProperties is not in the public SDK, hence
 * reflection; any failure reads as an empty value.
 */
class SystemProperty {
    static String getSku() {
        return get("ro.build.asus.sku");
    }

    static String getProduct() {
        return get("ro.product.name");
    }

    private static String get(String name) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            return (String) method.invoke(null, name, "");
        } catch (Exception e) {
            return "";
        }
    }
}
