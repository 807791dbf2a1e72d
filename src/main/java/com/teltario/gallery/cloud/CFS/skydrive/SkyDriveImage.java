/*
 * Wraps one SkyDrive file row as a cloud image of type 4; find gives null for an unknown id.
 */
package com.teltario.gallery.cloud.CFS.skydrive;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CFS.CFSCloudImage;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.data.Path;

public class SkyDriveImage extends CFSCloudImage {
    /**
     * Must equal the "/skydrive/item" root that SkyDriveSource resolves back through findImage.
     */
    public static final Path ITEM_PATH = Path.fromString("/skydrive/item");

    public SkyDriveImage(Path path, EPhotoApp app, PhotoEntry entry) {
        super(path, app, entry, 4);
    }

    public static SkyDriveImage find(Path path, EPhotoApp app, long id) {
        PhotoEntry entry = SkyDriveAlbum.getPhotoEntry(app.getContentResolver(), id);
        if (entry == null) {
            return null;
        }
        return new SkyDriveImage(path, app, entry);
    }
}
