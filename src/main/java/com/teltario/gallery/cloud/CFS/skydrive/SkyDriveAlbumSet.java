package com.teltario.gallery.cloud.CFS.skydrive;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.CFS.CFSFolderAlbum;
import com.teltario.gallery.cloud.CFS.CFSFolderAlbumSet;
import com.teltario.gallery.data.Path;

/**
 * Album set for the CFS folder rows matching cloud_type=4; its sync runs on service type 4.
 */
public class SkyDriveAlbumSet extends CFSFolderAlbumSet {
    public SkyDriveAlbumSet(Path path, EPhotoApp application) {
        super(path, application, 4, 4, R.string.cloud_skydrive);
    }

    @Override
    protected CFSFolderAlbum newAlbum(Path path, AlbumEntry entry) {
        return new SkyDriveAlbum(path, mApplication, entry, mType);
    }
}
