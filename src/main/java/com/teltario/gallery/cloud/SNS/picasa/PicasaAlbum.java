/*
 * Makes social network albums with source number 2, which SNSAlbum.requestSync syncs by account,
 * with PicasaImage items under /picasa/item. find rebuilds an album from its row id, or returns
 * null.
 */
package com.teltario.gallery.cloud.SNS.picasa;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.cloud.SNS.SNSAlbum;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;

public class PicasaAlbum extends SNSAlbum {
    public PicasaAlbum(Path path, EPhotoApp application, AlbumEntry entry) {
        super(path, application, entry, 2);
    }

    /**
     * The row is found by id alone through SNSAlbum.getAlbumEntry, which also counts the album's
     * photos.
     */
    public static PicasaAlbum find(Path path, EPhotoApp application, long id) {
        AlbumEntry entry = getAlbumEntry(application, id);
        return entry == null ? null : new PicasaAlbum(path, application, entry);
    }

    @Override
    protected Path getItemPath() {
        return PicasaImage.ITEM_PATH;
    }

    @Override
    protected MediaItem newImage(Path path, PhotoEntry entry) {
        return new PicasaImage(path, mApplication, entry);
    }
}
