package com.teltario.gallery.util;

import com.teltario.gallery.data.MediaSet;

/**
 * Put some APIs to judge the album type of a MediaSet.
 *
 */
public class MediaSetTypeUtils {

    /**
     * Whether the album type carries the "no album count label" flag.
     * @param albumType the albumType of a MediaSet.
     * @return true if the flag is set
     */
    public static boolean showNoAlbumCountLabel(final int albumType) {
        return MediaSet.isAlbumType(
                albumType, 67108864);
    }

    /**
     * Whether it should show subset count.
     * @param album the MediaSet object to display
     * @return true if it's an album type and not the hidden type.
     */
    public static boolean showSubsetCount(MediaSet album) {
        // album must be non-null here, unlike the isTabAlbums overloads, which return false for
        // null.
        return !album.isAlbumType(33554432)
                && album.isAlbumType(-1861681150);
    }

    /**
     * Both flags must be set; either one alone gives false.
     */
    public static boolean isTabAlbumsOuter(final int albumType) {
        return MediaSet.isAlbumType(albumType, 1)
                && MediaSet.isAlbumType(albumType, 1073741824);
    }

    public static boolean isTabAlbumsOuter(final MediaSet album) {
        return album != null
                && isTabAlbumsOuter(album.getAlbumType());
    }

    /**
     * Both flags must be set; either one alone gives false.
     */
    public static boolean isTabAlbumsInner(final int albumType) {
        return MediaSet.isAlbumType(albumType, 1)
                && MediaSet.isAlbumType(albumType, Integer.MIN_VALUE);
    }

    public static boolean isTabAlbumsInner(final MediaSet album) {
        return album != null
                && isTabAlbumsInner(album.getAlbumType());
    }
}
