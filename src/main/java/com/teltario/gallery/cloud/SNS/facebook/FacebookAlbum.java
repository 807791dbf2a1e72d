/*
 * Makes social network albums with source number 1, whose items are FacebookImage objects under
 * /facebook/item. find rebuilds an album from its provider row id and returns null when that row
 * is gone.
 */
package com.teltario.gallery.cloud.SNS.facebook;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.cloud.SNS.SNSAlbum;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;

public class FacebookAlbum extends SNSAlbum {
    public FacebookAlbum(Path path, EPhotoApp application, AlbumEntry entry) {
        super(path, application, entry, 1);
    }

    /**
     * The row is found by id alone through SNSAlbum.getAlbumEntry, which also counts the album's
     * photos.
     */
    public static FacebookAlbum find(Path path, EPhotoApp application, long id) {
        AlbumEntry entry = getAlbumEntry(application, id);
        return entry == null ? null : new FacebookAlbum(path, application, entry);
    }

    @Override
    protected Path getItemPath() {
        return FacebookImage.ITEM_PATH;
    }

    @Override
    protected MediaItem newImage(Path path, PhotoEntry entry) {
        return new FacebookImage(path, mApplication, entry);
    }
}
