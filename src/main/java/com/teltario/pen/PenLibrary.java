/*
 * Holds pen SDK state: the device's pen SDK version, read from a system property with 0 when
 * unset, and an initialization flag.
 */
package com.teltario.pen;

import android.os.SystemProperties;

import java.util.concurrent.atomic.AtomicBoolean;

public class PenLibrary {
    public static final int DEVICE_PEN_SDK_VERSION = SystemProperties.getInt(
            "ro.build.asus.version.pensdk", 0);

    private static AtomicBoolean sHasPenFeatureInitialized = new AtomicBoolean(
            false);
}
