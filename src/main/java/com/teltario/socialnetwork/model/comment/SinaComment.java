/*
 * Stream-item comment that adds a like count to the shared comment fields. The no-arg constructor
 * sets source tag 32 and parent type STREAMITEM, and the count is the single int written after the
 * base layout.
 */
package com.teltario.socialnetwork.model.comment;

import android.os.Parcel;
import android.os.Parcelable;

public class SinaComment extends SocialNetworkComment {

    public SinaComment() {
        super();
        mSource = 32;
        mParentType = CommentParentType.STREAMITEM;
    }

    public SinaComment(Parcel in) {
        super(in);
        // The count is the last value in the layout, so it is read only after super(in) has
        // consumed every base field.
        mLikeCount = in.readInt();
    }

    protected int mLikeCount;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mLikeCount);
    }

    public static final Parcelable.Creator<SinaComment> CREATOR =
            new Parcelable.Creator<SinaComment>() {
        public SinaComment[] newArray(int size) {
            return new SinaComment[size];
        }

        public SinaComment createFromParcel(Parcel in) {
            return new SinaComment(in);
        }
    };
}
