package com.teltario.socialnetwork.model.album;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Flickr album with every field the service stores.
 */
public class DetailFlickrAlbum extends SocialNetworkAlbum {

    public DetailFlickrAlbum() {
        super();
        mSource = 2;
    }

    public DetailFlickrAlbum(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailFlickrAlbum> CREATOR = new Parcelable.Creator<DetailFlickrAlbum>() {
        public DetailFlickrAlbum[] newArray(int size) {
            return new DetailFlickrAlbum[size];
        }

        public DetailFlickrAlbum createFromParcel(Parcel in) {
            return new DetailFlickrAlbum(in);
        }
    };
}
