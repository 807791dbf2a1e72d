/*
 * Serves the "skydrive" prefix. CloudSource.createMediaObject matches paths such as
 * "/skydrive/all", "/skydrive/video/42" or "/skydrive/item/7", then calls the hook for that kind
 * with the path's trailing number as id, and each hook builds the matching SkyDrive object.
 */
package com.teltario.gallery.cloud.CFS.skydrive;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CloudSource;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;

public class SkyDriveSource extends CloudSource {
    public SkyDriveSource(EPhotoApp application) {
        super("skydrive", application);
    }

    @Override
    protected MediaObject createAlbumSet(Path path) {
        return new SkyDriveAlbumSet(path, mApplication);
    }

    @Override
    protected MediaObject findAlbum(Path path, long id, int mediaType) {
        return SkyDriveAlbum.find(path, mApplication, id, mediaType);
    }

    @Override
    protected MediaObject findImage(Path path, long id) {
        return SkyDriveImage.find(path, mApplication, id);
    }
}
