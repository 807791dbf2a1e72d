package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Renren user with every field the service stores.
 */
public class DetailRenrenUser extends RenrenUser {

    public DetailRenrenUser() {
        super();
    }

    public DetailRenrenUser(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailRenrenUser> CREATOR = new Parcelable.Creator<DetailRenrenUser>() {
        public DetailRenrenUser[] newArray(int size) {
            return new DetailRenrenUser[size];
        }

        public DetailRenrenUser createFromParcel(Parcel in) {
            return new DetailRenrenUser(in);
        }
    };
}
