/*
 * Works out at class load time whether the device reports itself as debuggable, and uses that to
 * pick one of two tracking ID strings. The system property is read by reflection, and if the
 * lookup fails for any reason, a warning is logged and the supplied default is returned.
 */
package com.teltario.applocklib;

import android.util.Log;

import java.lang.reflect.Method;

public class AnalyticsUtils {

    /**
     * True only when the property reads exactly 1. If the lookup fails, the default 0 is returned,
     * so the flag is false.
     */
    public static final boolean USERDEBUG = 1 == AnalyticsUtils.getSystemProperties("ro.debuggable", 0);

    public static final String TRACKNAME = USERDEBUG ? "UA-00000000-1" : "UA-00000000-2";

    // Reads an int system property through the hidden android.os.SystemProperties class
    public static int getSystemProperties(String property, int defaultvalue) {
        int result = defaultvalue;
        try {
            Class<?> sysClass = Class.forName("android.os.SystemProperties");
            Object sysInstance = sysClass.newInstance();
            Method invokeMethod = sysClass.getMethod("getInt",
                    new Class[]{String.class, int.class});
            result = ((Integer) invokeMethod.invoke(sysInstance,
                    new Object[]{property,defaultvalue}));
        } catch (Exception e) {
            Log.w("AppLockSDK", "failed to get " + property, e);
        }
        return result;
    }
}
