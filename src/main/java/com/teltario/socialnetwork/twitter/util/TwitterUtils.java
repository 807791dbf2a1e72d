/*
 * Chooses one of three Twitter consumer key and secret pairs from the last character of the device
 * serial number. It also checks whether the official Twitter app is installed or enabled, checks
 * whether a Google account exists, and opens the app's Play Store page. getAppKey and getAppSecret
 * both derive their index from getHwGroup, so on one device they return the key and secret at the
 * same position.
 */
package com.teltario.socialnetwork.twitter.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;

import java.util.Locale;

public class TwitterUtils {
    private static final String TAG = TwitterUtils.class.getSimpleName();
    public static final String[] CONSUMER_KEY = {"YOUR_TWITTER_CONSUMER_KEY_1", "YOUR_TWITTER_CONSUMER_KEY_2",
            "YOUR_TWITTER_CONSUMER_KEY_3"};

    /**
     * Must keep the same length and order as CONSUMER_KEY, because the shared index from
     * getHwGroup pairs element i of each array.
     */
    public static final String[] CONSUMER_SECRET = {"YOUR_TWITTER_CONSUMER_SECRET_1",
            "YOUR_TWITTER_CONSUMER_SECRET_2",
            "YOUR_TWITTER_CONSUMER_SECRET_3"};

    /**
     * Lookup table of serial-number endings; a character's position here becomes the hardware
     * group number, 0 to 35.
     */
    static final String[] mapIndex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f", "g", "h",
            "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};

    public static int getHwGroup() {
        String serial = Build.SERIAL;
        // Returns the position of the lowercased serial's final character, so a serial ending in
        // "C" gives 12. A serial ending outside 0-9 and a-z falls through to 0, the same group as
        // a final "0".
        for (int i = 0; i < mapIndex.length; i++) {
            if (serial.toLowerCase(Locale.ROOT).endsWith(mapIndex[i])) {
                return i;
            }
        }

        return 0;
    }

    public static String getAppKey() {
        // With three pairs, group 12 maps to index 0 and group 7 maps to index 1.
        int index = getHwGroup() % CONSUMER_KEY.length;
        return CONSUMER_KEY[index];
    }

    public static String getAppSecret() {
        int index = getHwGroup() % CONSUMER_SECRET.length;
        return CONSUMER_SECRET[index];
    }

    public static boolean isTwitterOfficialInstalled(Context context) {
        // Installed means only that the package lookup did not throw NameNotFoundException.
        PackageManager pm = context.getPackageManager();
        boolean app_installed = true;
        try {
            pm.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
            LogUtils.d(TAG, "Twitter package not found...");
        }
        return app_installed;
    }

    public static boolean isTwitterOfficialEnable(Context context) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        try {
            // A missing package leaves the result false; otherwise the app's enabled flag decides.
            ApplicationInfo info = pm.getApplicationInfo("com.twitter.android", 0);

            result = info.enabled;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        LogUtils.d(TAG, "isTwitterOfficialEnable=" + result);
        return result;
    }

    public static boolean isExistGoogleAccount(final Context context) {
        return AccountUtils.getAccount(context, "com.google") != null;
    }

    public static void triggerGooglePlay(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.twitter.android"));
        // Needed because the context may not be an Activity, and starting an activity from any
        // other context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
