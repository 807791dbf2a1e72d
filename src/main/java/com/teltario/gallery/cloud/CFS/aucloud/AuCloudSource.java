/*
 * Serves the "aucloud" prefix for CloudSource, whose createMediaObject parses each path and calls
 * these three hooks. The hooks hand the album set, album and item lookups to the AuCloud classes,
 * passing along the application that the base class keeps.
 */
package com.teltario.gallery.cloud.CFS.aucloud;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CloudSource;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;

public class AuCloudSource extends CloudSource {
    public AuCloudSource(EPhotoApp application) {
        super("aucloud", application);
    }

    @Override
    protected MediaObject createAlbumSet(Path path) {
        return new AuCloudAlbumSet(path, mApplication);
    }

    @Override
    protected MediaObject findAlbum(Path path, long id, int mediaType) {
        return AuCloudAlbum.find(path, mApplication, id, mediaType);
    }

    @Override
    protected MediaObject findImage(Path path, long id) {
        return AuCloudImage.find(path, mApplication, id);
    }
}
