package com.teltario.gallery.data;

/**
 * The moment (event) albums' paths: a folder's event album stands at PATH_ALL/PATH_IMAGE/PATH_VIDEO
 * + "/" + bucketId + "~" + hash (EventViewUtils.getEventAlbumPath), the way LocalAlbumSet's folders
 * stand under /local/all, /local/image and /local/video.
 */
public class EventAlbumSet {
    public static final Path PATH_ALL = Path.fromString("/event/album/all");
    public static final Path PATH_IMAGE = Path.fromString("/event/album/image");
    public static final Path PATH_VIDEO = Path.fromString("/event/album/video");
}
