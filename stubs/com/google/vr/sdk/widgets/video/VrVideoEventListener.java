/*
 * Stand-in for the Google VR SDK's VrVideoEventListener (not served by the registry).
 */
package com.google.vr.sdk.widgets.video;

import com.google.vr.sdk.widgets.common.VrEventListener;

public class VrVideoEventListener extends VrEventListener {
    public void onNewFrame() {
    }

    public void onCompletion() {
    }
}
