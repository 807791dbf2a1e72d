/*
 * Lazily created singleton that picks the cloud storage content provider authority and its folder
 * and file URIs. Each method chooses between two providers by whether one particular package is
 * installed at the time of the call. onCreate is an empty hook run once on first creation.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.net.Uri;

import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;

public class  CloudStorageUtility {

    private static CloudStorageUtility mThis;

    public static CloudStorageUtility getInstance() {
        if (mThis == null) {
            mThis = new CloudStorageUtility();
            mThis.onCreate();
        }
        return mThis;
    }

    private void onCreate() {

    }

    /**
     * Checked per call rather than cached, so installing or removing the package changes the
     * answer on the next call.
     */
    public String getCloudStorageAuthority(Context context) {
        if (EPhotoUtils.isAppInstalled(context, "com.teltario.server.azs")) {
            return "com.teltario.service.cloudstorage.dataprovider";
        } else {
            return "com.teltario.service.cloudstorage.dataprovider.testcase";
        }
    }

    public Uri getCloudStorageFoloderUri(Context context) {
        if (EPhotoUtils.isAppInstalled(context, "com.teltario.server.azs")) {
            return Uri.parse("content://com.teltario.service.cloudstorage.dataprovider/folder");
        } else {
            // Without the package, the URI comes from DataProviderConstants instead of being
            // parsed from a literal string.
            return DataProviderConstants.ContentUri.FOLDER_LIST;
        }
    }

    public Uri getCloudStorageFileUri(Context context) {
        if (EPhotoUtils.isAppInstalled(context, "com.teltario.server.azs")) {
            return Uri.parse("content://com.teltario.service.cloudstorage.dataprovider/file");
        } else {
            return DataProviderConstants.ContentUri.FILE_LIST;
        }
    }

}
