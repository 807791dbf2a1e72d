/*
 * Stand-in for the Google VR SDK's VrPanoramaEventListener (not served by the registry).
 */
package com.google.vr.sdk.widgets.pano;

import com.google.vr.sdk.widgets.common.VrEventListener;

public class VrPanoramaEventListener extends VrEventListener {
}
