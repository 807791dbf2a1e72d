package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Flickr user with every field the service stores.
 */
public class DetailFlickrUser extends FlickrUser {

    public DetailFlickrUser() {
        super();
    }

    public DetailFlickrUser(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailFlickrUser> CREATOR = new Parcelable.Creator<DetailFlickrUser>() {
        public DetailFlickrUser[] newArray(int size) {
            return new DetailFlickrUser[size];
        }

        public DetailFlickrUser createFromParcel(Parcel in) {
            return new DetailFlickrUser(in);
        }
    };
}
