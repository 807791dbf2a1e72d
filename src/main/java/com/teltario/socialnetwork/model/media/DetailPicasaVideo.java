package com.teltario.socialnetwork.model.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Picasa video (source 128) with every field the service stores.
 */
public class DetailPicasaVideo extends SocialNetworkVideo {

    public DetailPicasaVideo() {
        super();
        mSource = 128;
    }

    public DetailPicasaVideo(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailPicasaVideo> CREATOR = new Parcelable.Creator<DetailPicasaVideo>() {
        public DetailPicasaVideo[] newArray(int size) {
            return new DetailPicasaVideo[size];
        }

        public DetailPicasaVideo createFromParcel(Parcel in) {
            return new DetailPicasaVideo(in);
        }
    };
}
