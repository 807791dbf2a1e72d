/*
 * Registers the source named picasa and builds its objects from paths: the root album set, plus
 * albums and images found by provider row id. findAlbum ignores the media type, and both lookups
 * return null for rows that are missing. getPicasaId delegates to CloudSource.getId.
 */
package com.teltario.gallery.cloud.SNS.picasa;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CloudSource;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;

public class PicasaSource extends CloudSource {
    public PicasaSource(EPhotoApp application) {
        super("picasa", application);
    }

    public static long getPicasaId(MediaObject image) {
        return getId(image);
    }

    @Override
    protected MediaObject createAlbumSet(Path path) {
        return new PicasaAlbumSet(path, mApplication);
    }

    @Override
    protected MediaObject findAlbum(Path path, long id, int mediaType) {
        return PicasaAlbum.find(path, mApplication, id);
    }

    @Override
    protected MediaObject findImage(Path path, long id) {
        return PicasaImage.find(path, mApplication, id);
    }
}
