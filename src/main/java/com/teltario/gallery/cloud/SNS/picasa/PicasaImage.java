/*
 * A social network item with source number 2, whose paths hang off /picasa/item. find reads the
 * media row by id through SNSAlbum's helper and returns null when the row is missing.
 */
package com.teltario.gallery.cloud.SNS.picasa;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.cloud.SNS.SNSImage;
import com.teltario.gallery.data.Path;

public class PicasaImage extends SNSImage {
    public static final Path ITEM_PATH = Path.fromString("/picasa/item");

    public PicasaImage(Path path, EPhotoApp app, PhotoEntry entry) {
        super(path, app, entry, 2);
    }

    public static PicasaImage find(Path path, EPhotoApp app, long id) {
        PhotoEntry entry = PicasaAlbum.getPhotoEntry(app, id, 2);
        return entry == null ? null : new PicasaImage(path, app, entry);
    }
}
