package com.teltario.socialnetwork.common;

/**
 * The mime types the networks name, each under the spellings they use. getMimeType returns the
 * standard name of a known spelling, null for an unknown one.
 */
public enum MIME_TYPE {
    JPEG("image/jpeg", "image/jpg", "image/pjpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/bmp"),
    WEBP("image/webp"),
    MP4("video/mp4", "video/mpeg4", "video/mpg4"),
    MPEG("video/mpeg", "video/mpg"),
    THREE_GPP("video/3gpp", "video/3gp"),
    QUICKTIME("video/quicktime", "video/mov"),
    AVI("video/avi", "video/x-msvideo"),
    FLV("video/x-flv", "video/flv");

    private final String[] mNames;

    MIME_TYPE(String... names) {
        mNames = names;
    }

    public String getName() {
        return mNames[0];
    }

    public static String getMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String lower = mimeType.trim().toLowerCase();
        for (MIME_TYPE type : values()) {
            for (String name : type.mNames) {
                if (name.equals(lower)) {
                    return type.mNames[0];
                }
            }
        }
        return null;
    }
}
