package com.teltario.socialnetwork.model.comment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Linkedin comment with the object it belongs to.
 */
public class DetailLinkedinComment extends LinkedinComment {

    public DetailLinkedinComment() {
        super();
    }

    public DetailLinkedinComment(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailLinkedinComment> CREATOR = new Parcelable.Creator<DetailLinkedinComment>() {
        public DetailLinkedinComment[] newArray(int size) {
            return new DetailLinkedinComment[size];
        }

        public DetailLinkedinComment createFromParcel(Parcel in) {
            return new DetailLinkedinComment(in);
        }
    };
}
