package com.teltario.socialnetwork.model.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Flickr photo (source 2) with every field the service stores.
 */
public class DetailFlickrPhoto extends SocialNetworkPhoto {

    public DetailFlickrPhoto() {
        super();
        mSource = 2;
    }

    public DetailFlickrPhoto(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailFlickrPhoto> CREATOR = new Parcelable.Creator<DetailFlickrPhoto>() {
        public DetailFlickrPhoto[] newArray(int size) {
            return new DetailFlickrPhoto[size];
        }

        public DetailFlickrPhoto createFromParcel(Parcel in) {
            return new DetailFlickrPhoto(in);
        }
    };
}
