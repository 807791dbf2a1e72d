package com.teltario.gallery.data;

/**
 * The album set of the face cluster (FilterUtils.CLUSTER_BY_FACE, "/cluster/{base}/face"): the
 * virtual album row opens it with that cluster selected. No source of this version makes one;
 * the people albums of the face grouping are the SmartAlbumSet's.
 */
public abstract class PeopleAlbumSet extends MediaSet {

    public PeopleAlbumSet(Path path, long version) {
        super(path, version);
    }
}
