package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Linkedin user with every field the service stores.
 */
public class DetailLinkedinUser extends LinkedinUser {

    public DetailLinkedinUser() {
        super();
    }

    public DetailLinkedinUser(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailLinkedinUser> CREATOR = new Parcelable.Creator<DetailLinkedinUser>() {
        public DetailLinkedinUser[] newArray(int size) {
            return new DetailLinkedinUser[size];
        }

        public DetailLinkedinUser createFromParcel(Parcel in) {
            return new DetailLinkedinUser(in);
        }
    };
}
