/*
 * Builds HomeBox albums on the shared CFS folder-album code, passing cloud type 6 to the base
 * calls. HomeBoxSource and HomeBoxAlbumSet create these albums, and HomeBoxImage reads its rows
 * through getPhotoEntry. The two overrides make the album's items HomeBoxImage objects under
 * HomeBoxImage.ITEM_PATH.
 */
package com.teltario.gallery.cloud.CFS.homebox;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.CFS.CFSAlbumSet;
import com.teltario.gallery.cloud.CFS.CFSCloudImage;
import com.teltario.gallery.cloud.CFS.CFSFolderAlbum;
import com.teltario.gallery.cloud.CFS.CFSScheme;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.data.Path;

/**
 * Album of the cloud_type 6 folder table; a sync runs the album's images first, then its videos.
 */
public class HomeBoxAlbum extends CFSFolderAlbum {
    public HomeBoxAlbum(Path path, EPhotoApp application, AlbumEntry entry, int mediaType) {
        // Keep this 6 in step with getPhotoEntry below and with HomeBoxImage, which use the same
        // cloud type.
        super(path, application, entry, mediaType, 6);
    }

    public static HomeBoxAlbum find(Path path, EPhotoApp application, long id, int mediaType) {
        AlbumEntry entry = CFSAlbumSet.getAlbumData(application.getContentResolver(), id);
        if (entry == null) {
            return null;
        }
        // Runs only for an existing row, just before construction, so the album is built from the
        // entry as it stands after this call.
        CFSScheme.getFilesCount(application, entry);
        return new HomeBoxAlbum(path, application, entry, mediaType);
    }

    /**
     * Returns null when no file row has this id.
     */
    public static PhotoEntry getPhotoEntry(android.content.ContentResolver resolver, long id) {
        // Hands the lookup to the inherited three-argument overload with cloud type 6.
        return getPhotoEntry(resolver, id, 6);
    }

    @Override
    protected Path getItemPath() {
        return HomeBoxImage.ITEM_PATH;
    }

    @Override
    protected CFSCloudImage newImage(Path path, PhotoEntry entry) {
        return new HomeBoxImage(path, mApplication, entry);
    }
}
