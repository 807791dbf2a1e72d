package com.teltario.socialnetwork.model.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Picasa photo (source 128) with every field the service stores.
 */
public class DetailPicasaPhoto extends SocialNetworkPhoto {

    public DetailPicasaPhoto() {
        super();
        mSource = 128;
    }

    public DetailPicasaPhoto(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailPicasaPhoto> CREATOR = new Parcelable.Creator<DetailPicasaPhoto>() {
        public DetailPicasaPhoto[] newArray(int size) {
            return new DetailPicasaPhoto[size];
        }

        public DetailPicasaPhoto createFromParcel(Parcel in) {
            return new DetailPicasaPhoto(in);
        }
    };
}
