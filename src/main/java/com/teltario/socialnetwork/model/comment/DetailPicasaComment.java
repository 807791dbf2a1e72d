package com.teltario.socialnetwork.model.comment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Picasa comment with the object it belongs to.
 */
public class DetailPicasaComment extends PicasaComment {

    public DetailPicasaComment() {
        super();
    }

    public DetailPicasaComment(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailPicasaComment> CREATOR = new Parcelable.Creator<DetailPicasaComment>() {
        public DetailPicasaComment[] newArray(int size) {
            return new DetailPicasaComment[size];
        }

        public DetailPicasaComment createFromParcel(Parcel in) {
            return new DetailPicasaComment(in);
        }
    };
}
