package com.teltario.socialnetwork.model.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Facebook video with every field the service stores.
 */
public class DetailFacebookVideo extends FacebookVideo {

    public DetailFacebookVideo() {
        super();
    }

    public DetailFacebookVideo(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailFacebookVideo> CREATOR = new Parcelable.Creator<DetailFacebookVideo>() {
        public DetailFacebookVideo[] newArray(int size) {
            return new DetailFacebookVideo[size];
        }

        public DetailFacebookVideo createFromParcel(Parcel in) {
            return new DetailFacebookVideo(in);
        }
    };
}
