package com.teltario.service.cloudstorage.common;

import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.List;

/**
 * The storage volumes of the device and their state.
 */
public class StorageManagerHelper {

    public static Object[] getVolumeList(StorageManager storageManager) {
        List<StorageVolume> volumes = storageManager.getStorageVolumes();
        return volumes.toArray();
    }

    /** the volume's state (Environment.MEDIA_*), or null when no volume holds the path */
    public static String getVolumeState(StorageManager storageManager, String path) {
        StorageVolume volume = storageManager.getStorageVolume(new File(path));
        return volume != null ? volume.getState() : null;
    }
}
