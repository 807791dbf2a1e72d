/*
 * Builds Google Drive albums on the shared CFS folder-album code with cloud type 7, also taking
 * the account segment from the album path that GoogleDriveSource matched. find reads the album row
 * by id and gives null when none exists. GoogleDriveImage reads file rows through getPhotoEntry,
 * and the overrides make the album's items GoogleDriveImage objects.
 */
package com.teltario.gallery.cloud.CFS.googledrive;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.CFS.CFSAlbumSet;
import com.teltario.gallery.cloud.CFS.CFSCloudImage;
import com.teltario.gallery.cloud.CFS.CFSFolderAlbum;
import com.teltario.gallery.cloud.CFS.CFSScheme;
import com.teltario.gallery.cloud.PhotoEntry;
import com.teltario.gallery.data.Path;

/**
 * Album of the cloud_type 2 folder table; a sync runs the album's images first, then its videos.
 */
public class GoogleDriveAlbum extends CFSFolderAlbum {
    private final String mEncryptAccount;

    public GoogleDriveAlbum(Path path, EPhotoApp application, AlbumEntry entry, int mediaType, String accountEncrypt) {
        // Type 7 is shared with getPhotoEntry below and with GoogleDriveImage.
        super(path, application, entry, mediaType, 7);
        // Receives the account as the matcher read it from the path, e.g. "ACC" for
        // "/googledrive/all/ACC/42".
        mEncryptAccount = accountEncrypt;
    }

    public static GoogleDriveAlbum find(Path path, EPhotoApp application, long id, int mediaType, String accountEncrypt) {
        AlbumEntry entry = CFSAlbumSet.getAlbumData(application.getContentResolver(), id);
        if (entry == null) {
            return null;
        }
        // Runs only for an existing row, right before construction.
        CFSScheme.getFilesCount(application, entry);
        return new GoogleDriveAlbum(path, application, entry, mediaType, accountEncrypt);
    }

    /**
     * Returns null when no file row has this id.
     */
    public static PhotoEntry getPhotoEntry(android.content.ContentResolver resolver, long id) {
        // Hands the lookup to the inherited three-argument overload with cloud type 7.
        return getPhotoEntry(resolver, id, 7);
    }

    @Override
    protected Path getItemPath() {
        return GoogleDriveImage.ITEM_PATH;
    }

    @Override
    protected CFSCloudImage newImage(Path path, PhotoEntry entry) {
        return new GoogleDriveImage(path, mApplication, entry);
    }
}
