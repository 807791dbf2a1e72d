/*
 * Serves the "homebox" prefix. CloudSource.createMediaObject matches paths such as "/homebox/all",
 * "/homebox/image/42" or "/homebox/item/7", then calls the hook for that kind with the path's
 * trailing number as id, and each hook builds the matching HomeBox object.
 */
package com.teltario.gallery.cloud.CFS.homebox;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CloudSource;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;

public class HomeBoxSource extends CloudSource {
    public HomeBoxSource(EPhotoApp application) {
        super("homebox", application);
    }

    @Override
    protected MediaObject createAlbumSet(Path path) {
        return new HomeBoxAlbumSet(path, mApplication);
    }

    @Override
    protected MediaObject findAlbum(Path path, long id, int mediaType) {
        return HomeBoxAlbum.find(path, mApplication, id, mediaType);
    }

    @Override
    protected MediaObject findImage(Path path, long id) {
        return HomeBoxImage.find(path, mApplication, id);
    }
}
