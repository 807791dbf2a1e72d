/*
 * Lists the albums of source 2, named by the cloud_picasa string; SNSAlbumSet syncs this source
 * through its first account's user id and name.
 */
package com.teltario.gallery.cloud.SNS.picasa;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.SNS.SNSAlbumSet;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;

public class PicasaAlbumSet extends SNSAlbumSet {
    public PicasaAlbumSet(Path path, EPhotoApp application) {
        super(path, application, 2, application.getResources().getString(R.string.cloud_picasa));
    }

    @Override
    protected MediaSet newAlbum(Path path, AlbumEntry entry) {
        return new PicasaAlbum(path, mApplication, entry);
    }
}
