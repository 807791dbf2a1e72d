/*
 * Album variant with a password flag, parcelled after all album fields as a number rather than a
 * boolean.
 */
package com.teltario.socialnetwork.model.album;

import android.os.Parcel;
import android.os.Parcelable;

public class RenrenAlbum extends SocialNetworkAlbum {

    protected boolean mHasPassword;

    public RenrenAlbum() {
        // Replaces the base default source of 0 with 8.
        mSource = 8;
    }

    public RenrenAlbum(Parcel source) {
        super(source);
        // Only a value of exactly 1 yields true; 0 or any other value yields false.
        int mHasPasswordInInt = source.readByte();
        if (mHasPasswordInInt == 1) {
            mHasPassword = true;
        } else {
            mHasPassword = false;
        }
    }

    public static final Parcelable.Creator<RenrenAlbum> CREATOR = new Parcelable.Creator<RenrenAlbum>() {

        @Override
        public RenrenAlbum[] newArray(int size) {
            return new RenrenAlbum[size];
        }

        @Override
        public RenrenAlbum createFromParcel(Parcel source) {
            return new RenrenAlbum(source);
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // true becomes 1 and false becomes 0, written as an int after the album fields.
        if (mHasPassword) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
    }

    public boolean getHasPassword() {
        return mHasPassword;
    }

    public void setHasPassword(boolean hasPassword) {
        mHasPassword = hasPassword;
    }
}
