/*
 * Stand-in for the Google VR SDK's VrEventListener (not served by the registry): the callbacks a
 * VR widget gives; all empty by default.
 */
package com.google.vr.sdk.widgets.common;

public class VrEventListener {
    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    public void onClick() {
    }

    public void onDisplayModeChanged(int newDisplayMode) {
    }
}
