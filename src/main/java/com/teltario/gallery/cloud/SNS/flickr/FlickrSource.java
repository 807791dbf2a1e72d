/*
 * Registers the source named flickr and builds its objects from paths: the root album set, plus
 * albums and images found by provider row id. findAlbum ignores the media type, and both lookups
 * return null for rows that are missing. getFlickrId delegates to CloudSource.getId.
 */
package com.teltario.gallery.cloud.SNS.flickr;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CloudSource;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;

public class FlickrSource extends CloudSource {
    public FlickrSource(EPhotoApp application) {
        super("flickr", application);
    }

    public static long getFlickrId(MediaObject image) {
        return getId(image);
    }

    @Override
    protected MediaObject createAlbumSet(Path path) {
        return new FlickrAlbumSet(path, mApplication);
    }

    @Override
    protected MediaObject findAlbum(Path path, long id, int mediaType) {
        return FlickrAlbum.find(path, mApplication, id);
    }

    @Override
    protected MediaObject findImage(Path path, long id) {
        return FlickrImage.find(path, mApplication, id);
    }
}
