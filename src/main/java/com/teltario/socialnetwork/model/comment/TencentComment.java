/*
 * Stream-item comment with a like count. The no-arg constructor sets source tag 64 and parent type
 * STREAMITEM, and the count is appended as one int after the shared comment fields.
 */
package com.teltario.socialnetwork.model.comment;

import android.os.Parcel;
import android.os.Parcelable;

public class TencentComment extends SocialNetworkComment {

    public TencentComment() {
        super();
        mSource = 64;
        mParentType = CommentParentType.STREAMITEM;
    }

    public TencentComment(Parcel in) {
        super(in);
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
        // Written after the base fields to mirror the Parcel constructor, which reads the count
        // only after super(in).
        dest.writeInt(mLikeCount);
    }

    public static final Parcelable.Creator<TencentComment> CREATOR =
            new Parcelable.Creator<TencentComment>() {
        public TencentComment[] newArray(int size) {
            return new TencentComment[size];
        }

        public TencentComment createFromParcel(Parcel in) {
            return new TencentComment(in);
        }
    };
}
