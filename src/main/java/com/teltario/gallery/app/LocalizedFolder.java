package com.teltario.gallery.app;

import android.app.Activity;
import android.util.Log;

import com.teltario.gallery.util.MediaSetUtils;

import java.util.Locale;

/**
 * The gallery names its standard folders (Camera, Download, Screenshots) in the user's language
 * (LocalAlbum.getLocalizedName). Every screen calls initialize on creation: when the language has
 * changed since the last screen, the folder roots are looked up again and the merged albums, built
 * under the old names, are dropped so that they are built anew.
 */
public class LocalizedFolder {
    private static final String TAG = "LocalizedFolder";
    private static Locale sLocale;

    public static synchronized void initialize(Activity activity) {
        Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
        if (locale.equals(sLocale)) {
            return;
        }
        Log.d(TAG, "folder names for " + locale);
        if (sLocale != null) {
            MediaSetUtils.initialize(activity.getApplicationContext());
        }
        sLocale = locale;
    }
}
