/*
 * Keeps device feature flags in static fields, which the constructor adjusts for the detected
 * device, and derives a brightness threshold from them.
 */
package com.teltario.customize;

import com.teltario.common.Utility;

class CustomizeFeature_1_1 {
    
    //feature items
    protected static boolean sIsSupportSmartBrightness = true;
    protected static boolean sIsHighNitsDevice = false;
    
    public CustomizeFeature_1_1() {
        initCustomizeFeatureForDevice();
    }
    
    /**
     * Only D_ZE552KL changes a default here, by turning on the high-nits flag, which lowers the
     * threshold from 180 to 120.
     */
    protected void initCustomizeFeatureForDevice() {
        switch (Utility.getDevice()) {
        case D_ZE552KL:
            sIsHighNitsDevice = true;
            break;
        }
    }

    public boolean isSupportSmartBrightness() {
        return sIsSupportSmartBrightness;
    }
    
    public float getScreenBrightnessThreshold() {
        return isHighNitsDevice() ? 120.0f : 180.0f;
    }
    
    public boolean isHighNitsDevice() {
        return sIsHighNitsDevice;
    }
}
