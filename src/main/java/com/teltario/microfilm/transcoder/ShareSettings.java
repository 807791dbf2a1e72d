package com.teltario.microfilm.transcoder;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The sharing setting "convert HDR videos when sharing" (on unless switched off).
 */
public class ShareSettings {
    public static final String KEY_TRANSCODE = "pref_transcode_when_sharing";

    public static boolean isTranscodeEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_TRANSCODE, true);
    }
}
