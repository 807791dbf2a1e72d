/*
 * Sends analytics screen views and events through one of two trackers, picked by whether the build
 * type is "user". Both flags are static and set once when the class loads. sIsEnable gates every
 * public method, so when it is false nothing is created or sent. initTrackerInstance must run
 * before any send takes effect: until then getTrackerInstance returns null and the send methods
 * skip without error.
 */
package com.teltario.common;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.teltario.microfilm.util.GeoInfo;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GaUtils {

    /**
     * Public and not final, so assigning it later switches which tracker getTrackerInstance
     * returns; a tracker for the other side exists only after another initTrackerInstance call.
     */
    public static boolean sUserTracker = Build.TYPE.equals("user");
    public static boolean sIsEnable = !GeoInfo.isCNSku() && !GeoInfo.isCTA();

    private static Tracker sTrackerUserdebug;
    private static Tracker sTrackerUser;

    private static Tracker getTrackerInstance() {
        return sUserTracker ? sTrackerUser : sTrackerUserdebug;
    }

    /**
     * Makes the tracker that the build type selects ("UA-00000000-1" for user builds, "-2" for
     * the others, as the gallery's tracker has them).
     */
    public static void initTrackerInstance(Context context) {
        if (!sIsEnable) {
            return;
        }
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        if (sUserTracker) {
            // The null checks make repeated initTrackerInstance calls keep the first tracker
            // rather than create a new one.
            if (sTrackerUser == null) {
                sTrackerUser = analytics.newTracker("UA-00000000-1");
            }
        } else if (sTrackerUserdebug == null) {
            sTrackerUserdebug = analytics.newTracker("UA-00000000-2");
        }
    }

    public static void sendView(String screenName) {
        if (!sIsEnable) {
            return;
        }
        Tracker trackerInstance = getTrackerInstance();
        if (null != trackerInstance) {
            trackerInstance.setScreenName(screenName);
            trackerInstance.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void sendEvents(String category, String action, String label) {
        sendEvents(category, action, label, null);
    }

    public static void sendEvents(String category, String action, String label, Long value) {
        if (!sIsEnable) {
            Log.d("GaUtils", "Inspire is false or CN sku");
            return;
        }

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        // value is boxed so that null can mean "no value"; the three-argument overload passes
        // null, and then only category, action and label are set.
        if (null!=value) {
            eventBuilder.setCategory(category).setAction(action).setLabel(label).setValue(value);
        } else {
            eventBuilder.setCategory(category).setAction(action).setLabel(label);
        }
        Tracker trackerInstance = getTrackerInstance();
        if (null!=trackerInstance) {
            trackerInstance.send(eventBuilder.build());
            Log.d("GaUtils", (sUserTracker ? "User" : "Userdebug") + " send events: [" +
                    category + ", " + action + ", " +
                    (null != value ? label + ", " + value : label) + "]");
        }
    }

}
