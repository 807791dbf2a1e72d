/*
 * Reads the path and flags of volumes handed over as plain Objects, as
 * StorageManagerHelper.getVolumeList returns them; anything that is not a StorageVolume has no
 * path and is neither emulated nor removable.
 */
package com.teltario.service.cloudstorage.common;

import android.os.storage.StorageVolume;

import java.io.File;

/**
 * What the transfer manager asks of a storage volume.
 */
public class StorageVolumeHelper {
    public static final String EXTRA_STORAGE_VOLUME = StorageVolume.EXTRA_STORAGE_VOLUME;

    public static String getPath(Object volume) {
        if (!(volume instanceof StorageVolume)) {
            return null;
        }
        // Null for a volume that is not mounted.
        File directory = ((StorageVolume) volume).getDirectory();
        return directory != null ? directory.getPath() : null;
    }

    public static boolean isEmulated(Object volume) {
        return volume instanceof StorageVolume && ((StorageVolume) volume).isEmulated();
    }

    public static boolean isRemovable(Object volume) {
        return volume instanceof StorageVolume && ((StorageVolume) volume).isRemovable();
    }
}
