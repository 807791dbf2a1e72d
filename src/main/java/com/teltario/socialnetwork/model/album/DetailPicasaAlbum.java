package com.teltario.socialnetwork.model.album;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Picasa album with every field the service stores.
 */
public class DetailPicasaAlbum extends PicasaAlbum {

    public DetailPicasaAlbum() {
        super();
    }

    public DetailPicasaAlbum(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailPicasaAlbum> CREATOR = new Parcelable.Creator<DetailPicasaAlbum>() {
        public DetailPicasaAlbum[] newArray(int size) {
            return new DetailPicasaAlbum[size];
        }

        public DetailPicasaAlbum createFromParcel(Parcel in) {
            return new DetailPicasaAlbum(in);
        }
    };
}
