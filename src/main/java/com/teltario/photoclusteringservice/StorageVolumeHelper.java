/*
 * Looks up hidden android.os.storage.StorageVolume members by reflection, once, in a static
 * initializer, and offers getPath to call the path getter on a volume object. Each lookup has its
 * own try, so a missing member leaves only its own field null while the others still load.
 * Failures are printed and then show to callers only as null fields or a null path.
 */
package com.teltario.photoclusteringservice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Looks up StorageVolume methods and fields by reflection.
 */
public class StorageVolumeHelper {
    /**
     * Keeps this default when the declared field cannot be read.
     */
    public static String EXTRA_STORAGE_VOLUME="storage_volume";
    public static Method sIsEmulatedMethod = null;
    public static Method sIsRemovableMethod = null;
    public static Method sGetPathFileMethod = null;
    public static Method sGetPathMethod = null;
    public static Method sGetStateMethod = null;
        // Hidden StorageVolume APIs.
        static {
            // When the class cannot be loaded, every Method field stays null and getPath returns
            // null.
            Class cls = null;
            try {
                cls = StorageVolumeHelper.class.getClassLoader().loadClass(
                        "android.os.storage.StorageVolume");
                try {
                    sIsEmulatedMethod = cls.getMethod("isEmulated");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                try {
                    sIsRemovableMethod = cls.getMethod("isRemovable");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                try {
                    sGetPathMethod = cls.getMethod("getPath");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                try {
                    sGetPathFileMethod = cls.getMethod("getPathFile");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                try {
                    sGetStateMethod = cls.getMethod("getState");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                try {
                    // Reads a static field, hence the null receiver; a value that is not a String
                    // would throw ClassCastException, which none of these catches handle.
                    EXTRA_STORAGE_VOLUME = (String) (cls.getDeclaredField("EXTRA_STORAGE_VOLUME").get(null));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

    /**
     * Returns null when the getter was not found, when volume is not a StorageVolume
     * (IllegalArgumentException), or when the getter itself throws. Exceptions are printed and not
     * rethrown.
     */
    public static String getPath(Object volume) {
        String result = null;
        if (sGetPathMethod != null) {
            try {
                result = (String) sGetPathMethod.invoke(volume);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
