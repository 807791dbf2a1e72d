package com.teltario.socialnetwork.model.comment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Renren comment with the object it belongs to.
 */
public class DetailRenrenComment extends SocialNetworkComment {

    public DetailRenrenComment() {
        super();
        mSource = 8;
    }

    public DetailRenrenComment(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailRenrenComment> CREATOR = new Parcelable.Creator<DetailRenrenComment>() {
        public DetailRenrenComment[] newArray(int size) {
            return new DetailRenrenComment[size];
        }

        public DetailRenrenComment createFromParcel(Parcel in) {
            return new DetailRenrenComment(in);
        }
    };
}
