package com.teltario.gallery.util;

/**
 * Platform calls reached by reflection on the devices that have them.
 */
public class reflectionApis {

    /**
     * The storage volume path of the twin (cloned) apps, or null on a device without such a volume,
     * as this one is.
     */
    public static String getTwinAppsStorageVolumePath() {
        return null;
    }
}
