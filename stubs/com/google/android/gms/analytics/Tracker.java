/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): it keeps its settings and drops the hits it is sent.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;
    private double mSampleRate = 100.0;
    private boolean mAdvertisingIdCollection;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setSampleRate(double sampleRate) {
        mSampleRate = sampleRate;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /** The hit goes nowhere: there is no analytics service here. */
    public void send(Map<String, String> hit) {
    }
}
