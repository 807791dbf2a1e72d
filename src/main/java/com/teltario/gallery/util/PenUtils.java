/*
 * Looks up an optional pen library and pen settings provider by reflection and exposes their
 * constants and methods as static wrappers that fall back to defaults when those classes are
 * absent. The static initializer runs once, at class load. It resolves the stylus icon constants,
 * each becoming -1 if not found, and caches two Method handles. setStylusIcon and
 * isAutoScrollingEnabled use those cached handles, while hasPenFeature and
 * getPenSettingsFieldContentUri resolve their targets again on every call. When reflection fails,
 * each wrapper logs a warning and returns false, null or nothing instead of throwing.
 */
package com.teltario.gallery.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PenUtils {

    private static final String TAG = PenUtils.class.getSimpleName();

    // from com.teltario.pen.PenLibrary

    public static final int STYLUS_ICON_HOVER;
    /**
     * This and the other STYLUS_ICON constants hold values copied from the library's public static
     * int fields of the same names. Each is -1 when the class or its field is missing, so callers
     * may pass -1 to setStylusIcon.
     */
    public static final int STYLUS_ICON_FOCUS;
    public static final int STYLUS_ICON_ARROW_UP;
    public static final int STYLUS_ICON_ARROW_DOWN;
    public static final int STYLUS_ICON_ARROW_LEFT;
    public static final int STYLUS_ICON_ARROW_RIGHT;

    /**
     * Cached handles that stay null until the static block finds them. The wrappers check for
     * null, log, and return their default. They are public and non-final, so other code can
     * replace them.
     */
    public static Method methodIsAutoScrollingEnabled = null;
    public static Method methodSetStylusIcon = null;

    static {
        // Both lookups reuse clazz. While it is null, getField returns -1 for every constant.
        Class<?> clazz = null;

        // com.teltario.pen.PenLibrary
        try {
            clazz = Class.forName("com.teltario.pen.PenLibrary");
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "ClassNotFoundException: com.teltario.pen.PenLibrary");
        }

        // These fields are final, so each must be assigned exactly once even when the class is
        // missing. getField makes that possible by returning -1 instead of throwing.
        STYLUS_ICON_HOVER = getField(clazz, "STYLUS_ICON_HOVER");
        STYLUS_ICON_FOCUS = getField(clazz, "STYLUS_ICON_FOCUS");
        STYLUS_ICON_ARROW_UP = getField(clazz, "STYLUS_ICON_ARROW_UP");
        STYLUS_ICON_ARROW_DOWN = getField(clazz, "STYLUS_ICON_ARROW_DOWN");
        STYLUS_ICON_ARROW_LEFT = getField(clazz, "STYLUS_ICON_ARROW_LEFT");
        STYLUS_ICON_ARROW_RIGHT = getField(clazz, "STYLUS_ICON_ARROW_RIGHT");

        if (clazz != null) {
            try {
                // Requires a public method taking (View, int). setStylusIcon later calls it with a
                // null receiver, which Method.invoke accepts only for a static method.
                methodSetStylusIcon = clazz.getMethod("setStylusIcon", View.class, int.class);
            } catch (NoSuchMethodException e) {
                Log.w(TAG, "NoSuchMethodException: setStylusIcon");
            }
        }

        // com.teltario.pen.provider.PenSettings; if it is missing, the previous class is kept for the lookup
        try {
            clazz = Class.forName("com.teltario.pen.provider.PenSettings");
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "ClassNotFoundException: com.teltario.pen.provider.PenSettings");
        }

        if (clazz != null) {
            try {
                // Requires a public method taking a Context. isAutoScrollingEnabled calls it with
                // a null receiver and casts its result to Boolean.
                methodIsAutoScrollingEnabled = clazz.getMethod("isAutoScrollingEnabled", Context.class);
            } catch (NoSuchMethodException e) {
                Log.w(TAG, "NoSuchMethodException: isAutoScrollingEnabled");
            }
        }
    }

    /**
     * Reads a public static int field by name and returns -1 in four cases: clazz is null, the
     * field is absent, it is inaccessible, or it cannot be read as an int. Each case except a null
     * clazz logs its cause. Integer.valueOf boxes the value, which is then unboxed back to the int
     * return type.
     */
    private static int getField(Class<?> clazz, String field) {
        try {
            if (clazz != null) {
                Field f = clazz.getField(field);
                try {
                    return Integer.valueOf(f.getInt(null));
                } catch (IllegalAccessException e) {
                    Log.w(TAG, "IllegalAccessException: " + field);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "IllegalArgumentException: " + field);
                }
            }
        } catch (NoSuchFieldException e) {
            Log.w(TAG, "NoSuchFieldException: " + field);
        }
        return -1;
    }

    /**
     * Does nothing but log when the handle was not found. Exceptions thrown by the library method
     * arrive wrapped in InvocationTargetException and are only logged, so they never reach the
     * caller.
     */
    public static void setStylusIcon(View view, int icon) {
        if (methodSetStylusIcon == null) {
            Log.w(TAG, "NoSuchMethodException: setStylusIcon");
        } else {
            try {
                methodSetStylusIcon.invoke(null, view, icon);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "IllegalAccessException: setStylusIcon");
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "IllegalArgumentException: setStylusIcon");
            } catch (InvocationTargetException e) {
                Log.w(TAG, "InvocationTargetException: setStylusIcon");
            }
        }
    }

    /**
     * Returns true only when both system settings hold exactly 1. A setting that was never written
     * reads as the default -1 and counts as off. Both key names come from Settings.System fields
     * found by reflection.
     */
    public static boolean isAirViewInfoPreviewEnabled(Context context) {
        boolean airview = false;
        boolean preview = false;
        ContentResolver resolver = context.getContentResolver();
        try {
            // airview
            Field field = Settings.System.class.getField("AIRVIEW");
            field.setAccessible(true);
            String airview_string = (String) (field.get(null));
            if (Settings.System.getInt(resolver, airview_string, -1) == 1) {
                airview = true;
            } else {
                airview = false;
            }
            // preview
            field = Settings.System.class.getField("AIRVIEW_PREVIEW");
            field.setAccessible(true);
            String preview_string = (String) (field.get(null));
            if (Settings.System.getInt(resolver, preview_string, -1) == 1) {
                preview = true;
            } else {
                preview = false;
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception: isAirViewInfoPreviewEnabled");
            return false;
        }
        return airview && preview ? true : false;
    }

    /**
     * Returns false when the cached handle is missing or the reflective call fails.
     */
    public static boolean isAutoScrollingEnabled(Context context) {
        if (methodIsAutoScrollingEnabled == null) {
            Log.w(TAG, "NoSuchMethodException: isAutoScrollingEnabled");
        } else {
            try {
                return (Boolean) methodIsAutoScrollingEnabled.invoke(null, context);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "IllegalAccessException: isAutoScrollingEnabled");
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "IllegalArgumentException: isAutoScrollingEnabled");
            } catch (InvocationTargetException e) {
                Log.w(TAG, "InvocationTargetException: isAutoScrollingEnabled");
            }
        }
        return false;
    }

    /**
     * The test is strictly greater than API 21. On API 22 and up, the method looks up
     * hasActiveStylusSupport on View and calls it with no receiver. On API 21 and below, it checks
     * for a package manager system feature instead. Any reflection failure falls through to the
     * final false.
     */
    public static boolean hasActiveStylusSupport(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            try {
                Method method = View.class.getMethod("hasActiveStylusSupport");
                method.setAccessible(true);
                try {
                    return (Boolean) method.invoke(null);
                } catch (IllegalAccessException e) {
                    Log.w(TAG, "IllegalAccessException: hasActiveStylusSupport");
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "IllegalArgumentException: hasActiveStylusSupport");
                } catch (InvocationTargetException e) {
                    Log.w(TAG, "InvocationTargetException: hasActiveStylusSupport");
                }
            } catch (NoSuchMethodException e) {
                Log.w(TAG, "NoSuchMethodException: hasActiveStylusSupport");
            }
        } else {
            PackageManager pm = context.getPackageManager();
            return pm != null && pm.hasSystemFeature("asus.hardware.pen");
        }
        return false;
    }

    /**
     * Keeps no cached state: the class and the method are looked up again on each call. A missing
     * class, a missing method or a failed call each yield false.
     */
    public static boolean hasPenFeature(Context context) {
        try {
            Class<?> clazz = Class.forName("com.teltario.pen.PenLibrary");
            try {
                Method methodHasPenFeature = clazz.getMethod("hasPenFeature", Context.class);
                try {
                    return (Boolean) methodHasPenFeature.invoke(null, context);
                } catch (IllegalAccessException e) {
                    Log.w(TAG, "IllegalAccessException: hasPenFeature");
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "IllegalArgumentException: hasPenFeature");
                } catch (InvocationTargetException e) {
                    Log.w(TAG, "InvocationTargetException: hasPenFeature");
                }
            } catch (NoSuchMethodException e) {
                Log.w(TAG, "NoSuchMethodException: hasPenFeature");
            }
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "ClassNotFoundException: com.teltario.pen.PenLibrary");
        }
        return false;
    }

    /**
     * Returns the static CONTENT_URI of the nested settings class, or null when any lookup fails,
     * so callers must handle null.
     */
    public static Uri getPenSettingsFieldContentUri() {
        try {
            // The $ separator gives the binary name that Class.forName needs for a nested class.
            Class<?> clazz = Class.forName("com.teltario.pen.provider.PenSettings$Field");
            try {
                Field field = clazz.getField("CONTENT_URI");
                try {
                    return (Uri) field.get(null);
                } catch (IllegalAccessException e) {
                    Log.w(TAG, "IllegalAccessException: CONTENT_URI");
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "IllegalArgumentException: CONTENT_URI");
                }
            } catch (NoSuchFieldException e) {
                Log.w(TAG, "NoSuchFieldException: CONTENT_URI");
            }
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "ClassNotFoundException: com.teltario.pen.provider.PenSettings.Field");
        }
        return null;
    }

}
