package com.teltario.gallery.searchengine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The versions that the model service app (com.teltario.mlmodel) declares in its manifest
 * meta-data; null when the app or the value is not there.
 */
public class MLModelServiceInfo {
    private static final String PACKAGE = "com.teltario.mlmodel";

    public static Integer getServiceVersion(Context context) {
        return getMetaInt(context, "serviceVersion");
    }

    public static Integer getFeatureVersion(Context context) {
        return getMetaInt(context, "featureVersion");
    }

    private static Integer getMetaInt(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(PACKAGE, PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            return meta != null && meta.containsKey(key) ? Integer.valueOf(meta.getInt(key)) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
