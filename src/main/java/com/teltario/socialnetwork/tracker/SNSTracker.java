package com.teltario.socialnetwork.tracker;

import android.content.Context;

import com.teltario.socialnetwork.util.LogUtils;

/**
 * Usage events of the service's API (which caller used which call on which source). There is no
 * analytics service here: the events go to the log.
 */
public class SNSTracker {

    public enum TRACKER {
        SERVICE_API
    }

    private static SNSTracker sInstance;

    private SNSTracker(Context context) {
    }

    public static synchronized SNSTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SNSTracker(context);
        }
        return sInstance;
    }

    public void sendEvent(int callingPid, int source, String category, String label) {
        LogUtils.d("SNSTracker", category + " pid=" + callingPid + " source=" + source + " " + label);
    }
}
