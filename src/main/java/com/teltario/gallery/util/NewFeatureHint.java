/*
 * Stores one flag per new feature in a private preferences file of its own, telling whether that
 * feature's settings entry was tapped. The flags start false, and this class only ever sets them
 * to true.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the user has tapped the settings entries of new features, which carry a
 * "new" mark until then. The toasts that point at those entries listen for the taps.
 */
public class NewFeatureHint {
    private static final String PREFS = "NewFeatureHint";
    private static final String KEY_TAP_SETTINGS_PHOTO_MAGNIFICATION = "key_tap_settings_photo_magnification";
    private static final String KEY_TAP_SETTINGS_DARK_THEME = "key_tap_settings_dark_theme";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isTapSettingsPhotoMagnification(Context context) {
        return getPrefs(context).getBoolean(KEY_TAP_SETTINGS_PHOTO_MAGNIFICATION, false);
    }

    public static void tapSettingsPhotoMagnification(Context context) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // read right after sees true.
        getPrefs(context).edit().putBoolean(KEY_TAP_SETTINGS_PHOTO_MAGNIFICATION, true).apply();
    }

    public static boolean isTapSettingsDarkTheme(Context context) {
        return getPrefs(context).getBoolean(KEY_TAP_SETTINGS_DARK_THEME, false);
    }

    public static void tapSettingsDarkTheme(Context context) {
        getPrefs(context).edit().putBoolean(KEY_TAP_SETTINGS_DARK_THEME, true).apply();
    }

    public static void registerOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Listeners fire when a tap flag is written. The preferences keep only a weak reference to
        // them, so the caller must hold the listener itself.
        getPrefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs(context).unregisterOnSharedPreferenceChangeListener(listener);
    }
}
