/*
 * Lists the albums of source 1, named by the cloud_facebook string, and makes a FacebookAlbum for
 * each album row that the DataManager does not already hold.
 */
package com.teltario.gallery.cloud.SNS.facebook;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.SNS.SNSAlbumSet;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;

public class FacebookAlbumSet extends SNSAlbumSet {
    public FacebookAlbumSet(Path path, EPhotoApp application) {
        super(path, application, 1, application.getResources().getString(R.string.cloud_facebook));
    }

    @Override
    protected MediaSet newAlbum(Path path, AlbumEntry entry) {
        return new FacebookAlbum(path, mApplication, entry);
    }
}
