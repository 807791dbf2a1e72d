/*
 * Stand-in for Google Analytics of Play services (com.google.android.gms.analytics). The served
 * play-services-analytics 8.4.0 can't load beside the Play services 17 that maps and auth bring, and its newer
 * versions need an implementation library that no registry serves. A plain stand-in: trackers take their hits and
 * send them nowhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private int mDispatchPeriod;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void setLocalDispatchPeriod(int seconds) {
        mDispatchPeriod = seconds;
    }
}
