/*
 * Facebook comment model that adds a like flag, a like count and an object id to the shared
 * comment fields and carries all of them through an Android Parcel. The Parcel constructor and
 * writeToParcel share one layout: the base comment fields first, then the like flag as an int, the
 * like count, then the object id. CREATOR rebuilds instances through that constructor.
 */
package com.teltario.socialnetwork.model.comment;

import android.os.Parcel;
import android.os.Parcelable;

public class FacebookComment extends SocialNetworkComment {

    public FacebookComment() {
        super();
        // Replaces the base comment's source tag of 0 with 1.
        mSource = 1;
    }

    public FacebookComment(Parcel in) {
        super(in);
        // Only 1 reads back as true, matching the 1 or 0 that writeToParcel emits.
        int mLikeInInt = in.readInt();
        if (mLikeInInt == 1)
            mLike = true;
        else
            mLike = false;
        mLikeCount = in.readInt();
        mObjectId = in.readString();
    }

    protected boolean mLike;
    protected int mLikeCount;
    protected String mObjectId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first because the Parcel constructor calls super(in) before it reads the
        // like flag, count and object id.
        super.writeToParcel(dest, flags);
        if (mLike)
            dest.writeInt(1);
        else
            dest.writeInt(0);
        dest.writeInt(mLikeCount);
        dest.writeString(mObjectId);
    }

    public static final Parcelable.Creator<FacebookComment> CREATOR =
            new Parcelable.Creator<FacebookComment>() {
        public FacebookComment[] newArray(int size) {
            return new FacebookComment[size];
        }

        public FacebookComment createFromParcel(Parcel in) {
            return new FacebookComment(in);
        }
    };

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public void setLike(boolean like) {
        mLike = like;
    }

    public void setLikeCount(int likeCount) {
        mLikeCount = likeCount;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public boolean getLike() {
        return mLike;
    }
}
