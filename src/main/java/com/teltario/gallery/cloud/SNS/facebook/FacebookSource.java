/*
 * Registers the source named facebook and builds its objects from paths: the root album set, plus
 * albums and images found by provider row id. findAlbum ignores the media type, and both lookups
 * return null for rows that are missing. getFacebookId only delegates to CloudSource.getId.
 */
package com.teltario.gallery.cloud.SNS.facebook;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CloudSource;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;

public class FacebookSource extends CloudSource {
    public FacebookSource(EPhotoApp application) {
        super("facebook", application);
    }

    public static long getFacebookId(MediaObject image) {
        return getId(image);
    }

    @Override
    protected MediaObject createAlbumSet(Path path) {
        return new FacebookAlbumSet(path, mApplication);
    }

    @Override
    protected MediaObject findAlbum(Path path, long id, int mediaType) {
        return FacebookAlbum.find(path, mApplication, id);
    }

    @Override
    protected MediaObject findImage(Path path, long id) {
        return FacebookImage.find(path, mApplication, id);
    }
}
