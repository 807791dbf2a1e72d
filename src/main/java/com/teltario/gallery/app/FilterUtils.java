package com.teltario.gallery.app;

/**
 * Builds the paths of the cluster sets made of a base set: "/cluster/{base}/kind", where kind
 * is the name of the cluster bit (4 gives "/cluster/{...}/location", LocationAlbumSet.PATH).
 */
public class FilterUtils {
    public static final int CLUSTER_BY_ALBUM = 1;
    public static final int CLUSTER_BY_TIME = 2;
    public static final int CLUSTER_BY_LOCATION = 4;
    public static final int CLUSTER_BY_TAG = 8;
    public static final int CLUSTER_BY_SIZE = 16;
    public static final int CLUSTER_BY_FACE = 32;
    public static final int CLUSTER_BY_ALL_PHOTOS = 1024;
    public static final int CLUSTER_BY_PANORAMA = 2048;
    public static final int CLUSTER_BY_EDITED = 4096;
    public static final int CLUSTER_BY_PEOPLE = 8192;
    public static final int CLUSTER_BY_SCENE = 16384;

    public static String newClusterPath(String base, int kind) {
        return "/cluster/{" + base + "}/" + getClusterName(kind);
    }

    /** The cluster set of the given kind made of the base of a path (a cluster path's base, or the path). */
    public static String switchClusterPath(String path, int kind) {
        if (path.startsWith("/cluster/{")) {
            path = path.substring("/cluster/{".length(), path.lastIndexOf('}'));
        }
        return newClusterPath(path, kind);
    }

    private static String getClusterName(int kind) {
        switch (kind) {
            case CLUSTER_BY_ALBUM: return "album";
            case CLUSTER_BY_TIME: return "time";
            case CLUSTER_BY_LOCATION: return "location";
            case CLUSTER_BY_TAG: return "tag";
            case CLUSTER_BY_SIZE: return "size";
            case CLUSTER_BY_FACE: return "face";
            case CLUSTER_BY_ALL_PHOTOS: return "allphotos";
            case CLUSTER_BY_PANORAMA: return "panorama";
            case CLUSTER_BY_EDITED: return "edited";
            case CLUSTER_BY_PEOPLE: return "people";
            case CLUSTER_BY_SCENE: return "scene";
            default: throw new IllegalArgumentException("cluster kind " + kind);
        }
    }
}
