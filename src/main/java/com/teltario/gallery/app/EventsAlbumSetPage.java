package com.teltario.gallery.app;

import android.os.Environment;

/**
 * Where a virtual moment's photos go when the rename dialog makes it a real album: the
 * "save to" choice between the device's storage and the SD card.
 */
public class EventsAlbumSetPage {
    public static final String INTERNAL_TRICKY_FOLDER_PATH =
            Environment.getExternalStorageDirectory().getPath() + "/DCIM";

    /** The same folder on the removable card, or the device's one when no card is mounted. */
    public static String getSDTrickyFolderPath() {
        String sd = System.getenv("SECONDARY_STORAGE");
        if (sd != null && !sd.isEmpty()) {
            return sd.split(":")[0] + "/DCIM";
        }
        return INTERNAL_TRICKY_FOLDER_PATH;
    }
}
