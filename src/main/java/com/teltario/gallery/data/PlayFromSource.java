package com.teltario.gallery.data;

import com.teltario.gallery.app.EPhotoApp;

import java.util.ArrayList;

/**
 * The source of "Play from", prefix "playfrom": "/playfrom/image/0" and "/playfrom/video/0" are
 * the photos or videos that the nearby media server (DLNA) answered PlayFromActivity's search
 * with, "/playfrom/image/item/N" and "/playfrom/video/item/N" their items. PlayFromActivity drops
 * the objects (Path.clearPlayFrom) before each browse, so the album is made anew from the answer.
 */
public class PlayFromSource extends MediaSource {
    private static final int PLAYFROM_ALBUM = 0;
    private static final int PLAYFROM_ITEM = 1;

    private final EPhotoApp mApplication;
    private final PathMatcher mMatcher = new PathMatcher();

    public PlayFromSource(EPhotoApp application) {
        super("playfrom");
        mApplication = application;
        mMatcher.add("/playfrom/*/*", PLAYFROM_ALBUM);
        mMatcher.add("/playfrom/*/item/*", PLAYFROM_ITEM);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        switch (mMatcher.match(path)) {
            case PLAYFROM_ALBUM:
                return new PlayFromAlbum(path, mApplication, "video".equals(mMatcher.getVar(0)));
            case PLAYFROM_ITEM: {
                // an item the album has not made (yet): the album of its kind makes it
                int index = mMatcher.getIntVar(1);
                PlayFromAlbum album = (PlayFromAlbum) mApplication.getDataManager().getMediaObject(
                        Path.fromString("/playfrom/" + mMatcher.getVar(0) + "/0"));
                ArrayList<MediaItem> items = album.getMediaItem(index, 1);
                return items.isEmpty() ? null : items.get(0);
            }
            default:
                return null;
        }
    }
}
