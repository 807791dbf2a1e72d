/*
 * Gives static access to the device value held by the Device singleton.
 */
package com.teltario.common;

import com.teltario.customize.Device;

import java.text.SimpleDateFormat;

public class Utility {
    private static SimpleDateFormat sImageFileNameFormat;
    private static SimpleDateFormat sVideoFileNameFormat;

    public static Device.DEVICE getDevice(){
        return Device.getInstance().getDevice();
    }
}
