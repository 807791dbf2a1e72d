package com.teltario.gallery.cloud.CFS.homebox;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.CFS.CFSFolderAlbum;
import com.teltario.gallery.cloud.CFS.CFSFolderAlbumSet;
import com.teltario.gallery.data.Path;

/**
 * Album set for the CFS folder rows matching cloud_type=6; its sync runs on service type 6.
 */
public class HomeBoxAlbumSet extends CFSFolderAlbumSet {
    public HomeBoxAlbumSet(Path path, EPhotoApp application) {
        super(path, application, 6, 6, R.string.cloud_homebox);
    }

    @Override
    protected CFSFolderAlbum newAlbum(Path path, AlbumEntry entry) {
        return new HomeBoxAlbum(path, mApplication, entry, mType);
    }
}
