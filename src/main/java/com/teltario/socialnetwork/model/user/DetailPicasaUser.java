package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Picasa user with every field the service stores.
 */
public class DetailPicasaUser extends PicasaUser {

    public DetailPicasaUser() {
        super();
    }

    public DetailPicasaUser(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailPicasaUser> CREATOR = new Parcelable.Creator<DetailPicasaUser>() {
        public DetailPicasaUser[] newArray(int size) {
            return new DetailPicasaUser[size];
        }

        public DetailPicasaUser createFromParcel(Parcel in) {
            return new DetailPicasaUser(in);
        }
    };
}
