/*
 * Decides, once per process, whether the device supports wide-angle lens undistortion by reading
 * system properties. The lens-type property is parsed into the ids of lenses whose type is exactly
 * "wide-angle". The preview and video undistortion properties are then scanned for any of those
 * ids mapped to "1". All three properties use the same format: ";"-separated entries, each an id
 * and a value joined by ":". The answer is cached in a static tri-state int, so later calls skip
 * the property reads.
 */
package com.teltario.gallery.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class CameraPropertyUtils {
    private static final String TAG = "CameraPropertyUtils";

    /**
     * Returns true if preview or video undistortion is enabled for at least one wide-angle lens.
     * Example: lens type "0:normal;2:wide-angle" gives ids ["2"], and a video property of "2:1"
     * makes the result true even when the preview property is empty.
     */
    public static boolean isSupportWideAngleUndistortion() {
        if (sIsSupportWideAngleUndistortion == -1) {
            final ArrayList<String> wideAngleTypeIdArrayList = getLensWideAngleTypeIdList();
            if (wideAngleTypeIdArrayList.size() == 0) {
                Log.d(TAG,"Undistort no support: no wide-angle-type lens found");
                sIsSupportWideAngleUndistortion = 0;
                return false;
            }

            final boolean isSupportPreviewUndistortion = getIsLensSupportUndistortion(
                    "ro.asus.camera.undistortion.preview", wideAngleTypeIdArrayList);
            final boolean isSupportVideoUndistortion = getIsLensSupportUndistortion(
                    "ro.asus.camera.undistortion.video", wideAngleTypeIdArrayList);
            sIsSupportWideAngleUndistortion =
                    isSupportPreviewUndistortion || isSupportVideoUndistortion ? 1 : 0;
            Log.d(TAG,"support wide angle="+ sIsSupportWideAngleUndistortion);
        }
        return sIsSupportWideAngleUndistortion == 1;
    }

    /**
     * Cache for isSupportWideAngleUndistortion: -1 means not yet computed, 0 means unsupported and
     * 1 means supported.
     */
    private static int sIsSupportWideAngleUndistortion = -1;
    /**
     * Collects the ids of lenses typed exactly "wide-angle". When the property is unset it returns
     * an empty list, which the caller treats as unsupported.
     */
    private static ArrayList<String> getLensWideAngleTypeIdList() {
        final ArrayList<String> wideAngleTypeIdArrayList = new ArrayList<>();
        final String cameraProperty = AsusSystemProperties.get(
                "ro.asus.camera.lens_type");
        if (TextUtils.isEmpty(cameraProperty)) {
            Log.d(TAG,"Undistort no support: cannot find lens-type property");
            return wideAngleTypeIdArrayList;
        }

        final String[] cameraPropertyArray = getCameraPropertyKeyValuePairArray(cameraProperty);
        for (int i=0; i<cameraPropertyArray.length; i++) {
            if (TextUtils.isEmpty(cameraPropertyArray[i])) {
                continue;
            }

            final String[] cameraPropertyKeyValueArray =
                    getCameraPropertyKeyValueArray(cameraPropertyArray[i]);
            // Entries that do not split into exactly an id and a type, such as "2" or
            // "2:wide-angle:x", are ignored.
            if (cameraPropertyKeyValueArray.length != 2) {
                continue;
            }

            if (!TextUtils.equals(cameraPropertyKeyValueArray[1], "wide-angle")) {
                continue;
            }

            wideAngleTypeIdArrayList.add(cameraPropertyKeyValueArray[0]);
        }
        return wideAngleTypeIdArrayList;
    }

    /**
     * Returns true as soon as one entry maps a wide-angle id to exactly "1". Ids not in the list,
     * other values and malformed entries are skipped, and an unset property gives false.
     */
    private static boolean getIsLensSupportUndistortion(
            final String cameraPropertyKey, final ArrayList<String> wideAngleTypeIdArrayList) {
        final String cameraProperty = AsusSystemProperties.get(cameraPropertyKey);
        if (TextUtils.isEmpty(cameraProperty)) {
            return false;
        }

        final String[] cameraPropertyArray = getCameraPropertyKeyValuePairArray(cameraProperty);
        for (int i=0; i<cameraPropertyArray.length; i++) {
            if (TextUtils.isEmpty(cameraPropertyArray[i])) {
                continue;
            }

            final String[] cameraPropertyKeyValueArray =
                    getCameraPropertyKeyValueArray(cameraPropertyArray[i]);
            if (cameraPropertyKeyValueArray.length != 2) {
                continue;
            }

            if (!wideAngleTypeIdArrayList.contains(cameraPropertyKeyValueArray[0])) {
                continue;
            }

            if (!TextUtils.equals(cameraPropertyKeyValueArray[1], "1")) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * TextUtils.split takes a regular expression, but ";" and ":" have no special meaning in one,
     * so both split literally.
     */
    private static String[] getCameraPropertyKeyValuePairArray(final String cameraProperty) {
        return TextUtils.split(cameraProperty, ";");
    }


    private static String[] getCameraPropertyKeyValueArray(final String cameraProperty) {
        return TextUtils.split(cameraProperty, ":");
    }
}
