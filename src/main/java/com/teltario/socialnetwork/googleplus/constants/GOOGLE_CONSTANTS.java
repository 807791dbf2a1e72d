package com.teltario.socialnetwork.googleplus.constants;

/**
 * Fixed names of the Google engine: the id prefix of the merged "photos from posts" album.
 */
public enum GOOGLE_CONSTANTS {
    PHOTOS_FROM_POSTS("PhotosFromPosts");

    private final String mName;

    GOOGLE_CONSTANTS(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
