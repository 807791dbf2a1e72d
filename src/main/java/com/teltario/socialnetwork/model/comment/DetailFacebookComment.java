package com.teltario.socialnetwork.model.comment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Facebook comment with the object it belongs to.
 */
public class DetailFacebookComment extends FacebookComment {

    public DetailFacebookComment() {
        super();
    }

    public DetailFacebookComment(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailFacebookComment> CREATOR = new Parcelable.Creator<DetailFacebookComment>() {
        public DetailFacebookComment[] newArray(int size) {
            return new DetailFacebookComment[size];
        }

        public DetailFacebookComment createFromParcel(Parcel in) {
            return new DetailFacebookComment(in);
        }
    };
}
