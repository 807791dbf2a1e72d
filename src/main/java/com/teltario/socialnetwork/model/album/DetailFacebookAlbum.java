package com.teltario.socialnetwork.model.album;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Facebook album with every field the service stores.
 */
public class DetailFacebookAlbum extends FacebookAlbum {

    public DetailFacebookAlbum() {
        super();
    }

    public DetailFacebookAlbum(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailFacebookAlbum> CREATOR = new Parcelable.Creator<DetailFacebookAlbum>() {
        public DetailFacebookAlbum[] newArray(int size) {
            return new DetailFacebookAlbum[size];
        }

        public DetailFacebookAlbum createFromParcel(Parcel in) {
            return new DetailFacebookAlbum(in);
        }
    };
}
