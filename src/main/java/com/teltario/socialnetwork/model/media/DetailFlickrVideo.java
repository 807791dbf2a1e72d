package com.teltario.socialnetwork.model.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Flickr video (source 2) with every field the service stores.
 */
public class DetailFlickrVideo extends SocialNetworkVideo {

    public DetailFlickrVideo() {
        super();
        mSource = 2;
    }

    public DetailFlickrVideo(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailFlickrVideo> CREATOR = new Parcelable.Creator<DetailFlickrVideo>() {
        public DetailFlickrVideo[] newArray(int size) {
            return new DetailFlickrVideo[size];
        }

        public DetailFlickrVideo createFromParcel(Parcel in) {
            return new DetailFlickrVideo(in);
        }
    };
}
