/*
 * Lazily builds one shared instance that owns a CustomizeFeature_1_1, and forwards each static
 * feature query to it through getBase.
 */
package com.teltario.customize;

public class CustomizeFeature {
    
    private static CustomizeFeature sFeature = null;
    private CustomizeFeature_1_1 mFeatureInstance = null;
    
    private CustomizeFeature() {
        mFeatureInstance = new CustomizeFeature_1_1();
    }
    
    public static CustomizeFeature getInstance() {
        if(sFeature == null) {
            sFeature = new CustomizeFeature();
        }
        return sFeature;
    }
    
    CustomizeFeature_1_1 getBase() {
        return mFeatureInstance;
    }
    
    /**
     * Precondition: getInstance must have been called before any static accessor, because each one
     * reads sFeature directly and would throw NullPointerException while it is still null.
     */
    public static boolean isSupportSmartBrightness() {
        return sFeature.getBase().isSupportSmartBrightness();
    }
    
    public static float getScreenBrightnessThreshold() {
        return sFeature.getBase().getScreenBrightnessThreshold();
    }
    
    public static boolean isHighNitsDevice() {
        return sFeature.getBase().isHighNitsDevice();
    }
}
