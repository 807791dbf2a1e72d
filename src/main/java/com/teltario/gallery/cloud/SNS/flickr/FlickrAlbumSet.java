/*
 * Lists the albums of source 5, named by the cloud_flickr string, and makes a FlickrAlbum for each
 * album row that the DataManager does not already hold.
 */
package com.teltario.gallery.cloud.SNS.flickr;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.AlbumEntry;
import com.teltario.gallery.cloud.SNS.SNSAlbumSet;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;

public class FlickrAlbumSet extends SNSAlbumSet {
    public FlickrAlbumSet(Path path, EPhotoApp application) {
        super(path, application, 5, application.getResources().getString(R.string.cloud_flickr));
    }

    @Override
    protected MediaSet newAlbum(Path path, AlbumEntry entry) {
        return new FlickrAlbum(path, mApplication, entry);
    }
}
