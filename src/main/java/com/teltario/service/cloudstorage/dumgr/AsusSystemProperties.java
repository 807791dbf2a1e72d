package com.teltario.service.cloudstorage.dumgr;

import java.lang.reflect.Method;

/**
 * Reads system properties through android.os.SystemProperties (hidden API, so by reflection). A
 * property that is not set reads as "".
 */
public class AsusSystemProperties {

    public static String get(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isUserDebug() {
        return "userdebug".equals(get("ro.build.type"));
    }
}
