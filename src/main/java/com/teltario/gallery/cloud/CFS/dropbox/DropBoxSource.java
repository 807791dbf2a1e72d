/*
 * Serves the "dropbox" prefix. CloudSource.createMediaObject matches paths such as "/dropbox/all",
 * "/dropbox/video/42" or "/dropbox/item/7", then calls the hook for that kind with the path's
 * trailing number as id, and each hook builds the matching Dropbox object.
 */
package com.teltario.gallery.cloud.CFS.dropbox;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CloudSource;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;

public class DropBoxSource extends CloudSource {
    public DropBoxSource(EPhotoApp application) {
        super("dropbox", application);
    }

    @Override
    protected MediaObject createAlbumSet(Path path) {
        return new DropBoxAlbumSet(path, mApplication);
    }

    @Override
    protected MediaObject findAlbum(Path path, long id, int mediaType) {
        return DropBoxAlbum.find(path, mApplication, id, mediaType);
    }

    @Override
    protected MediaObject findImage(Path path, long id) {
        return DropBoxImage.find(path, mApplication, id);
    }
}
