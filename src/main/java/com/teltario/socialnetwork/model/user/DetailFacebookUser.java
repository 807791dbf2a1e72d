package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Facebook user with every field the service stores.
 */
public class DetailFacebookUser extends FacebookUser {

    public DetailFacebookUser() {
        super();
    }

    public DetailFacebookUser(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailFacebookUser> CREATOR = new Parcelable.Creator<DetailFacebookUser>() {
        public DetailFacebookUser[] newArray(int size) {
            return new DetailFacebookUser[size];
        }

        public DetailFacebookUser createFromParcel(Parcel in) {
            return new DetailFacebookUser(in);
        }
    };
}
