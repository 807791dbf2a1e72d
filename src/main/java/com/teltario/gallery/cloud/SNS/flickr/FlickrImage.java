/*
 * A social network item with source number 5, whose paths hang off /flickr/item. find reads the
 * media row by id through SNSAlbum's helper and returns null when the row is missing.
 */
package com.teltario.gallery.cloud.SNS.flickr;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.cloud.SNS.SNSImage;
import com.teltario.gallery.data.Path;

public class FlickrImage extends SNSImage {
    public static final Path ITEM_PATH = Path.fromString("/flickr/item");

    public FlickrImage(Path path, EPhotoApp app, PhotoEntry entry) {
        super(path, app, entry, 5);
    }

    public static FlickrImage find(Path path, EPhotoApp app, long id) {
        PhotoEntry entry = FlickrAlbum.getPhotoEntry(app, id, 5);
        return entry == null ? null : new FlickrImage(path, app, entry);
    }
}
