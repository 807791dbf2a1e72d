/*
 * Registers the "asus" prefix with CloudSource and maps its path lookups to this cloud's classes:
 * the album set, an album found by id and an image found by id.
 */
package com.teltario.gallery.cloud.CFS.asus;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CloudSource;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;

public class AsusSource extends CloudSource {
    public AsusSource(EPhotoApp application) {
        super("asus", application);
    }

    @Override
    protected MediaObject createAlbumSet(Path path) {
        return new AsusAlbumSet(path, mApplication);
    }

    @Override
    protected MediaObject findAlbum(Path path, long id, int mediaType) {
        // Returns null when no folder row has the id.
        return AsusAlbum.find(path, mApplication, id, mediaType);
    }

    @Override
    protected MediaObject findImage(Path path, long id) {
        return AsusImage.find(path, mApplication, id);
    }
}
