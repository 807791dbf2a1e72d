/*
 * Stand-in for the ArcSoft wide-angle distortion correction engine (a vendor native library that
 * is not on this machine). Plain stand-in: initialize loads nothing, and distortion correction
 * hands the photo back as it was.
 */
package com.teltario.gallery.enhancement;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class ArcSoftWideAngle {
    public static void initialize(AssetManager assets) {
    }

    public static void release() {
    }

    public Bitmap distortionCorrect(Bitmap original) {
        return original;
    }
}
