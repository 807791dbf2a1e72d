/*
 * Stand-in for the Google VR SDK's TouchTracker (not served by the registry): only the vertical
 * tracking switch that the gallery turns on by reflection.
 */
package com.google.vr.sdk.widgets.common;

public class TouchTracker {
    private boolean verticalTrackingEnabled;

    private void setVerticalTrackingEnabled(boolean enabled) {
        verticalTrackingEnabled = enabled;
    }
}
