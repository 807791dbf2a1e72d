/*
 * Builds short text labels that describe the current gallery settings and reports them as
 * analytics events, at most once per calendar week and once per calendar month. Each private
 * getter reads one setting through PhotoPage, the theme utility or SettingUtils and turns it into
 * a "Name: value" string. sendSettingsStatus sends one event per label under the "Settings_Status"
 * category, with the caller's status as the action. sendSettingsStatusLater runs on the app's
 * single thread pool and keeps the last week and month sent in the "pref_settings_status"
 * preferences.
 */
package com.teltario.gallery.GoogleAnalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.app.PhotoPage;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.ThreadPool;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SettingsStatusTracker {
    private static final String TAG = SettingsStatusTracker.class.getSimpleName();

    /**
     * Only exact 1.0 and 2.0 have their own labels; every other magnification, including any value
     * between them, is reported as 400%.
     */
    private static String getPhotoMagnificationValue(Context context) {
        float magnification = PhotoPage.getPhotoMagnification(context);
        if (1.0F == magnification) {
            return "Photo magnification: 100%";
        } else if (2.0F == magnification) {
            return "Photo magnification: 200%";
        }
        return "Photo magnification: 400%";
    }

    private static String getFastDeleteValue(Context context) {
        return formatStatusValue("Fast delete", PhotoPage.isFastDeleteEnable(context)
                ? "on" : "off");
    }

    /**
     * 0 is light and 1 is dark; any other scheme value is reported as following the system.
     */
    private static String getColorSchemeValue(Context context) {
        int colorScheme = AsusThemeUtility.getColorScheme(context);
        if (colorScheme == 0) return "Color scheme: light";
        else if (1 == colorScheme) return "Color scheme: dark";
        else return "Color scheme: as system";
    }

    private static String getShowRawImagesValue(Context context) {
        return formatStatusValue("Show RAW images", SettingUtils.isRawFileDisplay(context)
                ? "on" : "off");
    }

    /**
     * Mode 0 is fit-to-page; any other mode value is reported as fill.
     */
    private static String getPhotoPrintValue(Context context) {
        return (PhotoPage.getPhotoPrintMode(context) == 0 ? "Photo print: fit a page" : "Photo print: fill a page");
    }

    /**
     * Returns null when the device does not support the album for this key, and also for any key
     * outside the five below. Otherwise the key maps to a category index and the index to a label:
     * key_people_album with the album enabled gives "Display people album: on".
     */
    private static String getDisplaySystemAlbumsValue(Context context, String key) {
        if (!SettingUtils.isSupportSystemAlbum(context, key)) {
            return null;
        }
        String displayState = SettingUtils.isEnabledSystemAlbum(context, key)
                ? "on" : "off";
        int category = -1;
        switch (key) {
            case "key_location_album":
                category = 0;
                break;
            case "key_panorama_album":
                category = 1;
                break;
            case "key_people_album":
                category = 2;
                break;
            case "key_scene_album":
                category = 3;
                break;
            case "key_video_album":
                category = 4;
                break;
            default:
                break;
        }

        switch (category) {
            case 0: // location
                return formatStatusValue("Display location album", displayState);
            case 1: // panorama
                return formatStatusValue("Display panorama album", displayState);
            case 2: // people
                return formatStatusValue("Display people album", displayState);
            case 3: // scene
                return formatStatusValue("Display scenes album", displayState);
            case 4:
                return formatStatusValue("Display videos album", displayState);
            default:
                return null;
        }
    }

    /**
     * Locale.US keeps the label format the same whatever the device locale.
     */
    private static String formatStatusValue(String key, String value) {
        return String.format(Locale.US,"%s: %s", key, value);
    }


    /**
     * Sends ten events in a fixed order, all with the same category and action; the five album
     * events carry a null label when that album is unsupported.
     */
    public static void sendSettingsStatus(Context context, String status) {
        Log.v(TAG, "sendSettingsStatus: " + status);
        AsusTracker.sendEvents(context, "Settings_Status", status, getPhotoMagnificationValue(context));
        AsusTracker.sendEvents(context, "Settings_Status", status, getFastDeleteValue(context));
        AsusTracker.sendEvents(context, "Settings_Status", status, getColorSchemeValue(context));
        AsusTracker.sendEvents(context, "Settings_Status", status, getShowRawImagesValue(context));
        AsusTracker.sendEvents(context, "Settings_Status", status, getPhotoPrintValue(context));

        AsusTracker.sendEvents(context, "Settings_Status", status, getDisplaySystemAlbumsValue(context, "key_scene_album"));
        AsusTracker.sendEvents(context, "Settings_Status", status, getDisplaySystemAlbumsValue(context, "key_people_album"));
        AsusTracker.sendEvents(context, "Settings_Status", status, getDisplaySystemAlbumsValue(context, "key_location_album"));
        AsusTracker.sendEvents(context, "Settings_Status", status, getDisplaySystemAlbumsValue(context, "key_video_album"));
        AsusTracker.sendEvents(context, "Settings_Status", status, getDisplaySystemAlbumsValue(context, "key_panorama_album"));



    }

    /**
     * Only schedules the work. The check, the preference writes and any sends happen later on the
     * app's single-thread pool, so the caller does not wait for them. The application context must
     * be an EPhotoAppImpl or the cast throws.
     */
    public static void sendSettingsStatusLater(Context context) {
        EPhotoAppImpl app = (EPhotoAppImpl) context.getApplicationContext();
        ThreadPool.Job<Void> job = new ThreadPool.Job<Void>() {
            @Override
            public Void run(ThreadPool.JobContext jc) {
                SharedPreferences pref = context.getSharedPreferences("pref_settings_status", Context.MODE_PRIVATE);
                // Both keys must exist; if either is missing, both are seeded again below.
                boolean hasInitWeeklyAndMonthly = pref.contains("key_last_sent_week") && pref.contains("key_last_sent_month");
                if (!hasInitWeeklyAndMonthly) {
                    // First run: treat the last report as sent one month ago
                    Calendar lastSendDate = Calendar.getInstance(Locale.US);
                    // Going back one month always changes the stored month, so the first check
                    // sends the monthly report; the seeded week is the week of that earlier date.
                    lastSendDate.add(Calendar.MONTH ,-1);
                    pref.edit().putInt("key_last_sent_week", lastSendDate.get(Calendar.WEEK_OF_YEAR)).apply();
                    pref.edit().putInt("key_last_sent_month", lastSendDate.get(Calendar.MONTH)).apply();
                }

                Calendar today = Calendar.getInstance(Locale.US);
                int curWeek = today.get(Calendar.WEEK_OF_YEAR);
                int curMonth = today.get(Calendar.MONTH);
                // The -1 defaults apply only when a key is missing, which the seeding above
                // prevents; the checks below skip sending in that case.
                int lastWeek = pref.getInt("key_last_sent_week", -1);
                int lastMonth = pref.getInt("key_last_sent_month", -1);
                Log.v(TAG, "Check date: last sent=(" + lastMonth + ", " + lastWeek + "), current=(" + curMonth + ", " + curWeek + "), date=" + SimpleDateFormat.getDateInstance().format(today.getTime()));

                // Weeks are compared by inequality only. If the last send was in week 10 and today
                // is week 11, the weekly report goes out and 11 is stored, so later runs in week
                // 11 send nothing.
                if (lastWeek != -1 && curWeek != lastWeek) {
                    sendSettingsStatus(context, "weekly_status");
                    pref.edit().putInt("key_last_sent_week", curWeek).apply();
                }

                // Calendar.MONTH is zero-based (January is 0); the same inequality rule allows one
                // monthly report per change of month.
                if (lastMonth != -1 && curMonth != lastMonth) {
                    sendSettingsStatus(context, "monthly_status");
                    pref.edit().putInt("key_last_sent_month", curMonth).apply();
                }

                return null;
            }
        };

        app.getSingleThreadPool().submit(job);
    }
}
