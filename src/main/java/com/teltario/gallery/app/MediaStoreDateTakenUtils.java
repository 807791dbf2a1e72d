package com.teltario.gallery.app;

/**
 * MediaStore's capture time of an item: datetaken (ms) when set, else date_modified (s) in ms.
 */
public class MediaStoreDateTakenUtils {

    public static long valueDatetakenOrDatemodified(long dateTaken, long dateModified) {
        return dateTaken > 0 ? dateTaken : dateModified * 1000L;
    }
}
