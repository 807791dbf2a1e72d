/*
 * Flags, fixed once when the class loads, that tell whether the running platform's SDK level
 * reaches the level each check needs.
 */
package com.teltario.gallery.common;

import android.os.Build;

/**
 * The platform levels that the gallery branches on.
 */
public class ApiHelper {
    public static final boolean AT_LEAST_L_PREVIEW = Build.VERSION.SDK_INT >= 21;
    public static final boolean AT_LEAST_M = Build.VERSION.SDK_INT >= 23;
    public static final boolean HAS_VIEW_SYSTEM_UI_FLAG_LAYOUT_STABLE = Build.VERSION.SDK_INT >= 16;
    public static final boolean HAS_INTENT_EXTRA_LOCAL_ONLY = Build.VERSION.SDK_INT >= 11;
}
