/*
 * Stand-in for the Google VR SDK's VrWidgetView (com.google.vr:sdk-common, not served by the
 * registry): a plain FrameLayout that keeps the display mode and the button switches and gives a
 * still head rotation. No sensors, no GL, no stereo rendering.
 */
package com.google.vr.sdk.widgets.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VrWidgetView extends FrameLayout {

    public static class DisplayMode {
        public static final int INVALID = 0;
        public static final int EMBEDDED = 1;
        public static final int FULLSCREEN_MONO = 2;
        public static final int FULLSCREEN_STEREO = 3;
    }

    private final TouchTracker touchTracker = new TouchTracker();
    private int displayMode = DisplayMode.EMBEDDED;
    private VrEventListener eventListener;

    public VrWidgetView(Context context) {
        super(context);
    }

    public VrWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void setEventListener(VrEventListener listener) {
        eventListener = listener;
    }

    protected VrEventListener getEventListener() {
        return eventListener;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int mode) {
        if (mode == displayMode) {
            return;
        }
        displayMode = mode;
        if (eventListener != null) {
            eventListener.onDisplayModeChanged(mode);
        }
    }

    /** yaw and pitch in degrees: the stand-in has no sensors, the view looks straight ahead. */
    public void getHeadRotation(float[] yawAndPitch) {
        yawAndPitch[0] = 0f;
        yawAndPitch[1] = 0f;
    }

    public void setFullscreenButtonEnabled(boolean enabled) {
    }

    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
    }

    public void setPureTouchTracking(boolean enabled) {
    }

    public void pauseRendering() {
    }

    public void resumeRendering() {
    }

    public void shutdown() {
        removeAllViews();
    }
}
