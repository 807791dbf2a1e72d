package com.teltario.gallery.data;

import com.teltario.gallery.app.EPhotoApp;

/**
 * The source of the people albums, prefix "smart": "/smart/album/LABEL" is the album of the faces
 * that the clustering put under the label (ClusterService stores that path as the album's
 * cover key, SmartGroupUtils opens it); "/smart/group/album/POSITION" is the album of a smart group
 * (SmartGroupScrollView opens it).
 */
class SmartSource extends MediaSource {

    private static final int SMART_ALBUM = 0;
    private static final int SMART_GROUP_ALBUM = 1;

    static final Path ALBUM_PATH = Path.fromString("/smart/album");

    private EPhotoApp mApplication;
    private PathMatcher mMatcher;

    public SmartSource(EPhotoApp application) {
        super("smart");
        mApplication = application;
        mMatcher = new PathMatcher();
        mMatcher.add("/smart/album/*", SMART_ALBUM);
        mMatcher.add("/smart/group/album/*", SMART_GROUP_ALBUM);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        switch (mMatcher.match(path)) {
            case SMART_ALBUM:
                return new SmartAlbum(path, mApplication, mMatcher.getIntVar(0));
            case SMART_GROUP_ALBUM:
                return new SmartGroupAlbum(path, mApplication, mMatcher.getIntVar(0));
            default:
                throw new RuntimeException("bad path: " + path);
        }
    }
}
