/*
 * Reports through PackageManager whether the device declares the light sensor system feature.
 */
package com.teltario.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceCapabilityUtility {
    public static boolean isLightSensorSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
    }
}
