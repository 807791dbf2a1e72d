package com.teltario.gallery.app;

import android.app.Activity;
import android.util.Log;

import java.util.Locale;

/**
 * The locale that the folder names are shown in. The base activities call initialize in onCreate,
 * so a change of the system language is noticed when the next screen opens.
 */
public class LocalizedFolder {
    private static final String TAG = LocalizedFolder.class.getSimpleName();
    private static Locale sLocale;

    public static synchronized void initialize(Activity activity) {
        Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
        if (!locale.equals(sLocale)) {
            Log.d(TAG, "folder names in " + locale);
            sLocale = locale;
        }
    }
}
