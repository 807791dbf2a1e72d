package com.teltario.common;

import android.os.Build;
import android.util.Log;

import com.teltario.gallery.util.AsusSystemProperties;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GaUtils {

    /**
     * Any build type other than "user" selects the userdebug tracker. This is read once at class
     * load.
     */
    public static boolean sUserTracker = Build.TYPE.equals("user");
    /**
     * Evaluated once at class load. When false, every event is dropped before it is built.
     */
    public static boolean sIsEnable = !AsusSystemProperties.isCNSku() && !AsusSystemProperties.isCTA();

    private static Tracker sTrackerUserdebug;
    private static Tracker sTrackerUser;

    private static Tracker getTrackerInstance() {
        return sUserTracker ? sTrackerUser : sTrackerUserdebug;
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
        // A null value leaves the event value unset.
        if (null!=value) {
            eventBuilder.setCategory(category).setAction(action).setLabel(label).setValue(value);
        } else {
            eventBuilder.setCategory(category).setAction(action).setLabel(label);
        }
        Tracker trackerInstance = getTrackerInstance();
        // With no tracker assigned, the event is built but neither sent nor logged.
        if (null!=trackerInstance) {
            trackerInstance.send(eventBuilder.build());
            Log.d("GaUtils", (sUserTracker ? "User" : "Userdebug") + " send events: [" +
                    category + ", " + action + ", " +
                    (null != value ? label + ", " + value : label) + "]");
        }
    }

}
