package com.teltario.gallery.util;

import android.content.Context;

/**
 * Keeps the application context for the gallery's usage reports.
 */
public class UsageStatistics {
    private static Context sAppContext;

    public static void initialize(Context context) {
        sAppContext = context.getApplicationContext();
    }
}
