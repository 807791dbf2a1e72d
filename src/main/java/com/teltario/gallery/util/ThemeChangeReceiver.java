/*
 * Saves the colors of a newly applied theme when a theme change broadcast arrives, so other code
 * can read them from shared preferences.
 */
package com.teltario.gallery.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import s5.ThemeColors;
import s5.ThemeLoader;

public class ThemeChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.v("ThemeChangeReceiver", "onReceive: action=" + intent.getAction());

        if ("com.teltario.themeapp.THEME_CHANGE".equals(intent.getAction())) {
            ThemeLoader loader = new ThemeLoader(context);
            ThemeColors themeColors = loader.loadThemeColors();
            // Nothing is written unless a theme is applied and its colors loaded, so the last
            // saved colors stay in place otherwise.
            if ((loader.isThemeApplied()) && (themeColors != null)){
                SharedPreferences spThemeColorsFile = context.getSharedPreferences(
                        "AsusThemeUtility",
                        Context.MODE_PRIVATE);
                // apply() commits the four ints to the private preferences file asynchronously,
                // without blocking the receiver.
                spThemeColorsFile.edit().putInt("theme_background_color", themeColors.getBackgroundColor())
                        .putInt("theme_highlight_color", themeColors.getHighlightColor())
                        .putInt("theme_main_color", themeColors.getMainColor())
                        .putInt("theme_text", themeColors.getTextColor()).apply();
            }
        }
    }
}
