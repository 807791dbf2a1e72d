/*
 * Builds Baidu albums on the shared CFS folder-album code, passing cloud type 8 to the base calls.
 * BaiduSource calls find to turn an album path into an album, and BaiduImage reads its rows
 * through getPhotoEntry. The two overrides make the album's items BaiduImage objects under
 * BaiduImage.ITEM_PATH.
 */
package com.teltario.gallery.cloud.CFS.baidu;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.CFS.CFSAlbumSet;
import com.teltario.gallery.cloud.CFS.CFSCloudImage;
import com.teltario.gallery.cloud.CFS.CFSFolderAlbum;
import com.teltario.gallery.cloud.CFS.CFSScheme;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.data.Path;

/**
 * Album of the cloud_type 7 folder table; a sync runs the album's images first, then its videos.
 */
public class BaiduAlbum extends CFSFolderAlbum {
    public BaiduAlbum(Path path, EPhotoApp application, AlbumEntry entry, int mediaType) {
        // Keep this 8 in step with getPhotoEntry below and with BaiduImage, which use the same
        // cloud type.
        super(path, application, entry, mediaType, 8);
    }

    public static BaiduAlbum find(Path path, EPhotoApp application, long id, int mediaType) {
        AlbumEntry entry = CFSAlbumSet.getAlbumData(application.getContentResolver(), id);
        if (entry == null) {
            return null;
        }
        // Runs only for an existing row, just before construction, so the album is built from the
        // entry as it stands after this call.
        CFSScheme.getFilesCount(application, entry);
        return new BaiduAlbum(path, application, entry, mediaType);
    }

    /**
     * Returns null when no file row has this id.
     */
    public static PhotoEntry getPhotoEntry(android.content.ContentResolver resolver, long id) {
        // Hands the lookup to the inherited three-argument overload with cloud type 8.
        return getPhotoEntry(resolver, id, 8);
    }

    @Override
    protected Path getItemPath() {
        return BaiduImage.ITEM_PATH;
    }

    @Override
    protected CFSCloudImage newImage(Path path, PhotoEntry entry) {
        return new BaiduImage(path, mApplication, entry);
    }
}
