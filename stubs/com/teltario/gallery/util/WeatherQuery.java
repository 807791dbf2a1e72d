/*
 * Stand-in (photo wall): the weather history of the device's weather app, which the photo wall's
 * cover reads for the day a photo was taken. That app and its records are not on this machine, so
 * no weather is found for any time and the cover shows the date and place only.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class WeatherQuery {
    private String mWeatherText;

    /** Looks up the weather at the given time (ms, as a string); true when a record was found. */
    public boolean queryWeather(Context context, String timeMs) {
        mWeatherText = null;
        return false;
    }

    public Drawable getWeatherIcon(Context context, int index) {
        return null;
    }

    public String getWeatherText() {
        return mWeatherText;
    }
}
