package com.teltario.gallery.filtershow.editors;

import android.content.Context;

/**
 * The file helper that the rename dialog starts with its activity, as it does
 * MediaProviderAsyncHelper: it keeps the application context for the file work.
 */
public class EditorAsyncHelper {
    private static Context sContext;

    public static void Init(Context context) {
        sContext = context.getApplicationContext();
    }
}
