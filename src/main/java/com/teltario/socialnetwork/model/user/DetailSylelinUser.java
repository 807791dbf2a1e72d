package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sylelin user with every field the service stores.
 */
public class DetailSylelinUser extends SylelinUser {

    public DetailSylelinUser() {
        super();
    }

    public DetailSylelinUser(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailSylelinUser> CREATOR = new Parcelable.Creator<DetailSylelinUser>() {
        public DetailSylelinUser[] newArray(int size) {
            return new DetailSylelinUser[size];
        }

        public DetailSylelinUser createFromParcel(Parcel in) {
            return new DetailSylelinUser(in);
        }
    };
}
