package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Twitter user with every field the service stores.
 */
public class DetailTwitterUser extends TwitterUser {

    public DetailTwitterUser() {
        super();
    }

    public DetailTwitterUser(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailTwitterUser> CREATOR = new Parcelable.Creator<DetailTwitterUser>() {
        public DetailTwitterUser[] newArray(int size) {
            return new DetailTwitterUser[size];
        }

        public DetailTwitterUser createFromParcel(Parcel in) {
            return new DetailTwitterUser(in);
        }
    };
}
