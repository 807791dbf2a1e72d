/*
 * An item of this cloud under /asus/item, built from its file row with service type 0; find
 * returns null when no file row has the id.
 */
package com.teltario.gallery.cloud.CFS.asus;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CFS.CFSCloudImage;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.data.Path;

public class AsusImage extends CFSCloudImage {
    /**
     * Parent path that AsusAlbum uses for every item it lists.
     */
    public static final Path ITEM_PATH = Path.fromString("/asus/item");

    public AsusImage(Path path, EPhotoApp app, PhotoEntry entry) {
        super(path, app, entry, 0);
    }

    public static AsusImage find(Path path, EPhotoApp app, long id) {
        PhotoEntry entry = AsusAlbum.getPhotoEntry(app.getContentResolver(), id);
        if (entry == null) {
            return null;
        }
        return new AsusImage(path, app, entry);
    }
}
