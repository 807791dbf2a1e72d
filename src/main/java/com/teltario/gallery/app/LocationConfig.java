package com.teltario.gallery.app;

import android.util.Log;

/**
 * Settings of the location and moment background work: verbose logging (on when the
 * "LocationConfig" log tag is set to VERBOSE) and the source name of the location job.
 */
public class LocationConfig {
    public static final boolean DEBUG = Log.isLoggable("LocationConfig", Log.VERBOSE);

    public static final String JOB_SOURCE = "LocationJob";
}
