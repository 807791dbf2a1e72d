/*
 * Wraps one Dropbox file row as a cloud image of type 3; find gives null for an unknown id.
 */
package com.teltario.gallery.cloud.CFS.dropbox;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CFS.CFSCloudImage;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.data.Path;

public class DropBoxImage extends CFSCloudImage {
    /**
     * Must equal the "/dropbox/item" root that DropBoxSource resolves back through findImage.
     */
    public static final Path ITEM_PATH = Path.fromString("/dropbox/item");

    public DropBoxImage(Path path, EPhotoApp app, PhotoEntry entry) {
        super(path, app, entry, 3);
    }

    public static DropBoxImage find(Path path, EPhotoApp app, long id) {
        PhotoEntry entry = DropBoxAlbum.getPhotoEntry(app.getContentResolver(), id);
        if (entry == null) {
            return null;
        }
        return new DropBoxImage(path, app, entry);
    }
}
