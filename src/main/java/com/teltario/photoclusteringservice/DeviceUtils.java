package com.teltario.photoclusteringservice;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The device's id and model, kept by the clustering service.
 */
public class DeviceUtils {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
