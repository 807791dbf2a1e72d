package com.teltario.socialnetwork.model.album;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Renren album with every field the service stores.
 */
public class DetailRenrenAlbum extends RenrenAlbum {

    public DetailRenrenAlbum() {
        super();
    }

    public DetailRenrenAlbum(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailRenrenAlbum> CREATOR = new Parcelable.Creator<DetailRenrenAlbum>() {
        public DetailRenrenAlbum[] newArray(int size) {
            return new DetailRenrenAlbum[size];
        }

        public DetailRenrenAlbum createFromParcel(Parcel in) {
            return new DetailRenrenAlbum(in);
        }
    };
}
