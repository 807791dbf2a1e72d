package com.teltario.gallery.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.xmp.XmpDirectory;
import com.teltario.gallery.common.Utils;

import java.io.InputStream;

/** Reads an image's metadata (EXIF, XMP with its extended part) and picks XMP properties out of it. */
public class MetadataUtils {
    private static final String TAG = "MetadataUtils";

    /** Null when the image can't be opened or read. */
    public static Metadata getMetaData(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return in == null ? null : ImageMetadataReader.readMetadata(in);
        } catch (Exception e) {
            Log.w(TAG, "getMetaData " + uri + ": " + e);
            return null;
        } finally {
            Utils.closeSilently(in);
        }
    }

    /** The value of the XMP property of that name (e.g. "GDepth:Data"), or null. */
    public static String getSpecificData(Metadata metadata, String name) {
        for (XmpDirectory directory : metadata.getDirectoriesOfType(XmpDirectory.class)) {
            String value = directory.getXmpProperties().get(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
