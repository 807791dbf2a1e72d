/*
 * Wraps one Google Drive file row as a cloud image of cloud type 7; find gives null for an unknown
 * id.
 */
package com.teltario.gallery.cloud.CFS.googledrive;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CFS.CFSCloudImage;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.data.Path;

public class GoogleDriveImage extends CFSCloudImage {
    /**
     * Items sit under one root shared by all accounts, so an item path such as
     * "/googledrive/item/7" carries no account.
     */
    public static final Path ITEM_PATH = Path.fromString("/googledrive/item");

    public GoogleDriveImage(Path path, EPhotoApp app, PhotoEntry entry) {
        super(path, app, entry, 7);
    }

    public static GoogleDriveImage find(Path path, EPhotoApp app, long id) {
        PhotoEntry entry = GoogleDriveAlbum.getPhotoEntry(app.getContentResolver(), id);
        if (entry == null) {
            return null;
        }
        return new GoogleDriveImage(path, app, entry);
    }
}
