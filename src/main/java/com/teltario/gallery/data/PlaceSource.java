package com.teltario.gallery.data;

import com.teltario.gallery.app.EPhotoApp;

/**
 * The source of the place albums, prefix "place": "/place/ZOOM/ID,ID,..." is the album of the
 * given media ids, as the places map (a marker or a cluster), the CN places page (a group) and
 * the details page (one item's place) open it.
 */
public class PlaceSource extends MediaSource {
    private static final int PLACE_ALBUM = 0;

    private final EPhotoApp mApplication;
    private final PathMatcher mMatcher = new PathMatcher();

    public PlaceSource(EPhotoApp application) {
        super("place");
        mApplication = application;
        mMatcher.add("/place/*/*", PLACE_ALBUM);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        switch (mMatcher.match(path)) {
            case PLACE_ALBUM:
                return new PlaceAlbum(path, mApplication, mMatcher.getVar(1));
            default:
                return null;
        }
    }
}
