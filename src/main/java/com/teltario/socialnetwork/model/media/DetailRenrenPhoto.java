package com.teltario.socialnetwork.model.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Adds a post id and parcels mId and mAlbumId itself, since SocialNetworkMedia leaves them out of
 * its parcel.
 */
public class DetailRenrenPhoto extends RenrenPhoto {

    public DetailRenrenPhoto() {
        super();
    }

    public DetailRenrenPhoto(Parcel in) {
        super(in);
        // Read after all RenrenPhoto fields, in the order writeToParcel writes them: post id, id,
        // album id.
        mPostId = in.readString();
        mId = in.readString();
        mAlbumId = in.readString();
    }

    protected String mPostId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mPostId);
        dest.writeString(mId);
        dest.writeString(mAlbumId);
    }

    public static final Parcelable.Creator<DetailRenrenPhoto> CREATOR =
            new Parcelable.Creator<DetailRenrenPhoto>() {
        public DetailRenrenPhoto[] newArray(int size) {
            return new DetailRenrenPhoto[size];
        }

        public DetailRenrenPhoto createFromParcel(Parcel in) {
            return new DetailRenrenPhoto(in);
        }
    };
}
