/*
 * A social network item with source number 1, whose paths hang off /facebook/item. find reads the
 * media row by id through SNSAlbum's helper and returns null when the row is missing.
 */
package com.teltario.gallery.cloud.SNS.facebook;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.cloud.SNS.SNSImage;
import com.teltario.gallery.data.Path;

public class FacebookImage extends SNSImage {
    public static final Path ITEM_PATH = Path.fromString("/facebook/item");

    public FacebookImage(Path path, EPhotoApp app, PhotoEntry entry) {
        super(path, app, entry, 1);
    }

    public static FacebookImage find(Path path, EPhotoApp app, long id) {
        PhotoEntry entry = FacebookAlbum.getPhotoEntry(app, id, 1);
        return entry == null ? null : new FacebookImage(path, app, entry);
    }
}
