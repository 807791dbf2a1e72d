package com.teltario.gallery.data;

import com.teltario.gallery.app.EPhotoApp;

/**
 * The source of the cluster sets made of a base set, prefix "cluster": "/cluster/{base}/kind"
 * (app.FilterUtils.newClusterPath). The tag kind is the category album of the tagged items, the
 * scene kind the scene album set with one album a scene type under it, the location kind the
 * location album set with one album a place (location group) under it, the people kind the
 * people album set of the SmartAlbums (SmartSource), the edited kind the set of the images that
 * the enhancement found worth editing, one single-image album each.
 */
class ClusterSource extends MediaSource {

    private static final String TAG = "ClusterSource";

    private static final int CLUSTER_TAG_ALBUM = 0;
    private static final int CLUSTER_SCENE_ALBUMSET = 1;
    private static final int CLUSTER_SCENE_ALBUM = 2;
    private static final int CLUSTER_LOCATION_ALBUMSET = 3;
    private static final int CLUSTER_LOCATION_ALBUM = 4;
    private static final int CLUSTER_PEOPLE_ALBUMSET = 5;
    private static final int CLUSTER_EDITED_ALBUMSET = 6;

    private EPhotoApp mApplication;
    private PathMatcher mMatcher;

    public ClusterSource(EPhotoApp application) {
        super("cluster");
        mApplication = application;
        mMatcher = new PathMatcher();
        mMatcher.add("/cluster/*/tag", CLUSTER_TAG_ALBUM);
        mMatcher.add("/cluster/*/scene", CLUSTER_SCENE_ALBUMSET);
        mMatcher.add("/cluster/*/scene/*", CLUSTER_SCENE_ALBUM);
        mMatcher.add("/cluster/*/location", CLUSTER_LOCATION_ALBUMSET);
        mMatcher.add("/cluster/*/location/*", CLUSTER_LOCATION_ALBUM);
        mMatcher.add("/cluster/*/people", CLUSTER_PEOPLE_ALBUMSET);
        mMatcher.add("/cluster/*/edited", CLUSTER_EDITED_ALBUMSET);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        switch (mMatcher.match(path)) {
            case CLUSTER_TAG_ALBUM:
                return new LocalCategoryAlbum(path, mApplication);
            case CLUSTER_SCENE_ALBUMSET:
                return new SceneAlbumSet(path, mApplication);
            case CLUSTER_SCENE_ALBUM:
                return new SceneAlbum(path, mApplication, mMatcher.getIntVar(1));
            case CLUSTER_LOCATION_ALBUMSET:
                return new LocationAlbumSet(path, mApplication);
            case CLUSTER_LOCATION_ALBUM:
                return new LocationAlbum(path, mApplication, mMatcher.getIntVar(1));
            case CLUSTER_PEOPLE_ALBUMSET:
                return new SmartAlbumSet(path, mApplication);
            case CLUSTER_EDITED_ALBUMSET:
                return new LocalEditEnhanceSet(path, mApplication);
            default:
                throw new RuntimeException("bad path: " + path);
        }
    }
}
