package com.teltario.gallery.cloud.CFS.asus;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.CFS.CFSFolderAlbum;
import com.teltario.gallery.cloud.CFS.CFSFolderAlbumSet;
import com.teltario.gallery.data.Path;

/**
 * Album set for the CFS folder rows matching cloud_type=5; its sync runs on service type 0.
 */
public class AsusAlbumSet extends CFSFolderAlbumSet {
    public AsusAlbumSet(Path path, EPhotoApp application) {
        super(path, application, 0, 5, R.string.cloud_webstorage);
    }

    @Override
    protected CFSFolderAlbum newAlbum(Path path, AlbumEntry entry) {
        return new AsusAlbum(path, mApplication, entry, mType);
    }
}
