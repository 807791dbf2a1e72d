/*
 * Photo comment with a like flag and like count appended after the shared comment fields in its
 * parcel layout. The no-arg constructor replaces the base defaults with source tag 128 and parent
 * type PHOTO. The parent type itself is parcelled by the base comment.
 */
package com.teltario.socialnetwork.model.comment;

import android.os.Parcel;
import android.os.Parcelable;

public class PicasaComment extends SocialNetworkComment {

    public PicasaComment() {
        super();
        mSource = 128;
        mParentType = CommentParentType.PHOTO;
    }

    public PicasaComment(Parcel in) {
        super(in);
        int mLikeInInt = in.readInt();
        // Any int other than 1 restores false, so the flag round-trips only through the 1 or 0
        // written below.
        if (mLikeInInt == 1)
            mLike = true;
        else
            mLike = false;
        mLikeCount = in.readInt();
    }

    protected boolean mLike;
    protected int mLikeCount;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base layout first, then flag and count, the same order the Parcel constructor reads
        // after super(in).
        super.writeToParcel(dest, flags);
        if (mLike)
            dest.writeInt(1);
        else
            dest.writeInt(0);
        dest.writeInt(mLikeCount);
    }

    public static final Parcelable.Creator<PicasaComment> CREATOR =
            new Parcelable.Creator<PicasaComment>() {
        public PicasaComment[] newArray(int size) {
            return new PicasaComment[size];
        }

        public PicasaComment createFromParcel(Parcel in) {
            return new PicasaComment(in);
        }
    };
}
