package com.teltario.socialnetwork.model.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Adds an object id and parcels mId and mAlbumId itself, since SocialNetworkMedia leaves them out
 * of its parcel.
 */
public class DetailFacebookPhoto extends FacebookPhoto {

    public DetailFacebookPhoto() {
        super();
    }

    public DetailFacebookPhoto(Parcel in) {
        super(in);
        // Read after all FacebookPhoto fields, in the order writeToParcel writes them: object id,
        // id, album id.
        mObjectId = in.readString();
        mId = in.readString();
        mAlbumId = in.readString();
    }

    protected String mObjectId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mObjectId);
        dest.writeString(mId);
        dest.writeString(mAlbumId);
    }

    public static final Parcelable.Creator<DetailFacebookPhoto> CREATOR =
            new Parcelable.Creator<DetailFacebookPhoto>() {
        public DetailFacebookPhoto[] newArray(int size) {
            return new DetailFacebookPhoto[size];
        }

        public DetailFacebookPhoto createFromParcel(Parcel in) {
            return new DetailFacebookPhoto(in);
        }
    };
}
