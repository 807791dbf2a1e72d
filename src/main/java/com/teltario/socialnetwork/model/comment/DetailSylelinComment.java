package com.teltario.socialnetwork.model.comment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sylelin comment with the object it belongs to.
 */
public class DetailSylelinComment extends SylelinComment {

    public DetailSylelinComment() {
        super();
    }

    public DetailSylelinComment(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailSylelinComment> CREATOR = new Parcelable.Creator<DetailSylelinComment>() {
        public DetailSylelinComment[] newArray(int size) {
            return new DetailSylelinComment[size];
        }

        public DetailSylelinComment createFromParcel(Parcel in) {
            return new DetailSylelinComment(in);
        }
    };
}
