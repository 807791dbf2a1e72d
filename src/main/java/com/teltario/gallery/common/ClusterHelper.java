package com.teltario.gallery.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Hands a change of the device's photos and videos, as the content-trigger job (PhotoClusterJob)
 * sees it, on to the moments' clustering: the refresh that the receivers also arm for a camera
 * picture, which PhotoClusteringInternalReceiver turns into ImageClusteringService's work. That
 * work takes every photo not yet in a moment, so the changed items are only logged here.
 */
public class ClusterHelper {
    private static final String TAG = "ClusterHelper";

    public static void onMediaChanged(Context context, Uri[] uris) {
        Log.d(TAG, "onMediaChanged: " + (uris == null ? "unknown" : String.valueOf(uris.length)) + " items");
        Intent refresh = new Intent("com.teltario.photoclusteringservice.azs.refresh");
        refresh.setPackage(context.getPackageName());
        context.sendBroadcast(refresh);
    }
}
