/*
 * Declares onDispatch, which Detector.release invokes when its converter field is set.
 */
package com.teltario.scenedetectlib;

public class RsYuv2ResizedBitmap {

    public void onDispatch() {
        throw null;
    }
}
