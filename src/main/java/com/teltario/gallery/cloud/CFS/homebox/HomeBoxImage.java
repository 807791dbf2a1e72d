/*
 * Wraps one HomeBox file row as a cloud image of type 6; find gives null for an unknown id.
 */
package com.teltario.gallery.cloud.CFS.homebox;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CFS.CFSCloudImage;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.data.Path;

public class HomeBoxImage extends CFSCloudImage {
    /**
     * Must equal the "/homebox/item" root that HomeBoxSource resolves back through findImage.
     */
    public static final Path ITEM_PATH = Path.fromString("/homebox/item");

    public HomeBoxImage(Path path, EPhotoApp app, PhotoEntry entry) {
        super(path, app, entry, 6);
    }

    public static HomeBoxImage find(Path path, EPhotoApp app, long id) {
        PhotoEntry entry = HomeBoxAlbum.getPhotoEntry(app.getContentResolver(), id);
        if (entry == null) {
            return null;
        }
        return new HomeBoxImage(path, app, entry);
    }
}
