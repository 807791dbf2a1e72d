package com.teltario.gallery.util;

/**
 * What the image cache keys its entries by: the kind of media a path names.
 */
public class ImageCacheUtils {
    public enum MediaSrcType {
        UNDEFINED,
        IMAGE,
        VIDEO
    }
}
