/*
 * Wraps one Baidu file row as a cloud image of type 8; find gives null for an unknown id.
 */
package com.teltario.gallery.cloud.CFS.baidu;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CFS.CFSCloudImage;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.data.Path;

public class BaiduImage extends CFSCloudImage {
    /**
     * Must equal the "/baidu/item" root that BaiduSource resolves back through findImage.
     */
    public static final Path ITEM_PATH = Path.fromString("/baidu/item");

    public BaiduImage(Path path, EPhotoApp app, PhotoEntry entry) {
        super(path, app, entry, 8);
    }

    public static BaiduImage find(Path path, EPhotoApp app, long id) {
        PhotoEntry entry = BaiduAlbum.getPhotoEntry(app.getContentResolver(), id);
        if (entry == null) {
            return null;
        }
        return new BaiduImage(path, app, entry);
    }
}
