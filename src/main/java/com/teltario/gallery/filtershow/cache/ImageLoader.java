package com.teltario.gallery.filtershow.cache;

import android.net.Uri;
import android.webkit.MimeTypeMap;

/**
 * The filter show's image helpers that the gallery's jobs call.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    /**
     * The MIME type that the uri's file extension names, or null when it names none.
     */
    public static String getMimeType(Uri src) {
        String postfix = MimeTypeMap.getFileExtensionFromUrl(src.toString());
        if (postfix == null || postfix.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(postfix.toLowerCase());
    }
}
