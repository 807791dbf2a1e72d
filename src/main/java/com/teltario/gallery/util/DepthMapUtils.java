/*
 * Reads depth-map data embedded in an image. Each getter first checks the XMP for the GDepth:Mime
 * property in the depthmap namespace. Only if it is present does the getter parse the full
 * metadata and return the requested property value. It returns null at any failed step.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.adobe.internal.xmp.XMPMeta;
import com.drew.metadata.Metadata;

public class DepthMapUtils {
    private static final String TAG = "DepthMapUtils";

    private static boolean isDepthInfoExist(final Context context, final Uri imageUri) {
        Log.d(TAG, "Start check depth information in base xmp, uri: "+ imageUri);
        final XMPMeta xmpMeta = XmpUtilHelper.extractXMPMeta(context, imageUri);
        Log.d(TAG, "End check depth information in base xmp, uri: "+ imageUri);
        return (xmpMeta != null && xmpMeta.doesPropertyExist(
                "http://ns.google.com/photos/1.0/depthmap/", "GDepth:Mime"));
    }

    /**
     * Runs the full depth-data extraction, not just the XMP check, so a depth property whose data
     * cannot be read counts as absent.
     */
    public static boolean hasDepthMap(Context context, Uri uri) {
        return getDepthData(context, uri) != null;
    }

    /**
     * Returns the GImage:Data value, under the same depth-property check as getDepthData.
     */
    public static String getOriginalData(Context context, Uri uri) {
        if (!isDepthInfoExist(context, uri)) return null;
        final Metadata metaData = MetadataUtils.getMetaData(context, uri);
        if (metaData == null) return null;
        return MetadataUtils.getSpecificData(metaData, "GImage:Data");
    }

    public static String getDepthData(Context context, Uri uri) {
        if (!isDepthInfoExist(context, uri)) return null;
        Log.d(TAG, "Start getMetaData, uri = " + uri);
        final Metadata metaData = MetadataUtils.getMetaData(context, uri);
        Log.d(TAG, "End getMetaData, uri = " + uri);
        if (metaData == null) return null;
        return MetadataUtils.getSpecificData(metaData, "GDepth:Data");
    }
}
