/*
 * Chooses, once per process, a way for the app to override screen brightness, and hands out
 * objects that apply it. Below API 28, a global setting equal to 1 selects a broadcast-based
 * method. Otherwise a reflective call into the display manager service is used, provided all its
 * classes and methods were found. If neither works, nothing is supported and
 * createBrightnessMethod returns null. Callers pair enableBrightness with disableBrightness on the
 * BrightnessMethod they received.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CustomBrightnessHelper {

    private static String TAG = "CustomBrightnessHelper";

    /**
     * The order of these values matters: isSupport treats any resolved value above
     * METHOD_NOT_SUPPORT as supported.
     */
    private static int METHOD_INVALID = -1;
    private static int METHOD_BROADCAST = 1;
    private static int METHOD_CUSTOM = 2;
    private static int METHOD_NOT_SUPPORT = 0;

    /**
     * Cached choice, where METHOD_INVALID means not yet probed. The result is kept for the process
     * even if the setting changes later.
     */
    private static int sMethodAPILevel = METHOD_INVALID;

    private static int getBrightnessMethodAPILevel(Context context) {
        if (METHOD_INVALID == sMethodAPILevel) {
            if (BroadcastBrightnessMethod.isSupport(context)) {
                sMethodAPILevel = METHOD_BROADCAST;
            } else if (CustomBrightnessMethod.isSupport()) {
                sMethodAPILevel = METHOD_CUSTOM;
            } else {
                sMethodAPILevel = METHOD_NOT_SUPPORT;
            }
            Log.d(TAG, "getBrightnessMethodAPILevel=" + sMethodAPILevel);
        }
        return sMethodAPILevel;
    }

    public static boolean isSupport(Context context) {
        return getBrightnessMethodAPILevel(context) > METHOD_NOT_SUPPORT;
    }


    /**
     * Returns a new instance on each call. A null result means no override method is available, so
     * check isSupport or test for null first.
     */
    public static BrightnessMethod createBrightnessMethod(Context context) {
        int method = getBrightnessMethodAPILevel(context);
        if (METHOD_BROADCAST == method) {
            return new BroadcastBrightnessMethod();
        } else if (METHOD_CUSTOM == method) {
            return new CustomBrightnessMethod();
        }
        return null;
    }

    public interface BrightnessMethod {
        void enableBrightness(Context context, float ratio, int level);

        void disableBrightness(Context context);
    }

    public static class BroadcastBrightnessMethod implements BrightnessMethod {

        /**
         * Sends the override-on broadcast carrying the caller's package name as a char array, the
         * ratio and the minimum level. Whatever receives the broadcast performs the actual change.
         */
        public void enableBrightness(Context context, float ratio, int minimumLevel) {
            Log.d(TAG, "broadcast enable brightness " + ratio + ", " +
                    minimumLevel);
            Intent intent = new Intent("com.teltario.action.appoverride.on");
            intent.addCategory("com.teltario.category.autobrightness");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bun = new Bundle();
            bun.putCharArray("FROM", context.getPackageName().toCharArray());
            bun.putFloat("RATIO", ratio);
            bun.putInt("MIN", minimumLevel);
            intent.putExtras(bun);
            context.sendBroadcast(intent);
        }

        /**
         * Sends the matching off broadcast, which carries only the package name and no ratio or
         * level.
         */
        public void disableBrightness(Context context) {
            Log.d(TAG, "broadcast disable brightness");
            Intent intent = new Intent("com.teltario.action.appoverride.off");
            intent.addCategory("com.teltario.category.autobrightness");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bun = new Bundle();
            bun.putCharArray("FROM", context.getPackageName().toCharArray());
            intent.putExtras(bun);
            context.sendBroadcast(intent);
        }


        private static boolean isSupport(Context context) {
            // The broadcast method is not used from API level 28 on
            if (Build.VERSION.SDK_INT >= 28) {
                return false;
            }

            // Reads a global setting that defaults to 0, so a missing setting means unsupported.
            return 1 == Settings.Global.getInt(context.getContentResolver(), "ro.asus.autobrightness", 0);
        }
    }

    public static class CustomBrightnessMethod implements BrightnessMethod {
        /**
         * These fields are static, so the display manager and token are shared by every
         * CustomBrightnessMethod instance, and the last enable owns the override.
         */
        private static Object mIDisplayManager;
        private static Binder mBinder;
        private static boolean sIsSupport = false;
        private static Method sMethodEnableCustomBrightness;
        private static Method sMethodDisableCustomBrightness;
        private static Method sMethodGetService;
        private static Method sMethodAsInterface;
        static {
            try {
                final Class<?> cls = Class.forName("android.hardware.display.IDisplayManager");
                sMethodEnableCustomBrightness = cls.getMethod(
                        "enableCustomBrightness", float.class, int.class, IBinder.class);
                sMethodDisableCustomBrightness = cls.getMethod(
                        "disableCustomBrightness", IBinder.class);
                final Class<?> cls2 = Class.forName("android.os.ServiceManager");
                sMethodGetService = cls2.getDeclaredMethod("getService", String.class);

                final Class<?> cls3 = Class.forName("android.hardware.display.IDisplayManager$Stub");
                sMethodAsInterface = cls3.getDeclaredMethod("asInterface", IBinder.class);
                sIsSupport = true;
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (SecurityException e) {
            }

        }

        /**
         * Clears any earlier override first. It then creates a new Binder token to identify this
         * override and passes it to the service together with the ratio and level.
         */
        public void enableBrightness(Context context, float ratio, int level) {
            disableBrightness(context);
            mIDisplayManager = getIDisplayManager();
            mBinder = new Binder();
            Log.d(TAG, "enable custom brightness " + ratio + ", " +
                    level);
            enableCustomBrightness(mIDisplayManager, mBinder, ratio, level);
        }

        /**
         * A null token means nothing is enabled, so the call does nothing; after a real disable,
         * both statics are null.
         */
        public void disableBrightness(Context context) {
            if (mBinder != null) {
                Log.d(TAG, "disable custom brightness");
                disableCustomBrightness(mIDisplayManager, mBinder);
                mIDisplayManager = null;
                mBinder = null;
            }
        }

        private static boolean isSupport() {
            return sIsSupport;
        }

        /**
         * Reflection failures are printed and swallowed, so the caller gets no error when enabling
         * fails.
         */
        private static void enableCustomBrightness(Object IDM, IBinder binder, float ratio, int level) {
            if(!isSupport()) return;
            try {
                sMethodEnableCustomBrightness.invoke(IDM, ratio, level, binder);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }


        private static void disableCustomBrightness(Object IDM, IBinder binder) {
            if(!isSupport()) return;
            try {
                sMethodDisableCustomBrightness.invoke(IDM, binder);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up the "display" service binder and converts it to the interface. It returns null
         * if the binder is missing or a reflective call fails.
         */
        private static Object getIDisplayManager() {
            if(!isSupport()) return null;
            try {
                IBinder iBinder = (IBinder)sMethodGetService.invoke(null, "display");
                if (iBinder != null) {
                    return sMethodAsInterface.invoke(null, iBinder);
                }
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            return null;
        }
    }
}
