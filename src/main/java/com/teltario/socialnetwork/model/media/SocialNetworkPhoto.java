/*
 * Photo form of the media model: it fixes the media type to PHOTO on both construction paths. It
 * adds a recent-photo flag, appended as the last int of the parcel layout. It also holds a photo
 * URL that is not written to the Parcel.
 */
package com.teltario.socialnetwork.model.media;

import android.os.Parcel;
import android.os.Parcelable;

public class SocialNetworkPhoto extends SocialNetworkMedia {

    protected boolean mIsRecentPhoto;

    public SocialNetworkPhoto() {
        super();
        mType = MediaType.PHOTO;
    }

    public SocialNetworkPhoto(Parcel in) {
        super(in);
        // The media base's Parcel constructor leaves the type unset, so without this line getType
        // would return null for an unparcelled photo.
        mType = MediaType.PHOTO;
        // Read after the base fields to match writeToParcel; only 1 restores true.
        mIsRecentPhoto = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mIsRecentPhoto ? 1 : 0);
    }

    public static final Parcelable.Creator<SocialNetworkPhoto> CREATOR =
            new Parcelable.Creator<SocialNetworkPhoto>() {
        public SocialNetworkPhoto[] newArray(int size) {
            return new SocialNetworkPhoto[size];
        }

        public SocialNetworkPhoto createFromParcel(Parcel in) {
            return new SocialNetworkPhoto(in);
        }
    };

    protected String mPhotoUrl;

    public void setPhotoUrl(String photoUrl) {
        mPhotoUrl = photoUrl;
    }

    public boolean getIsRecentPhoto() {
        return mIsRecentPhoto;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setIsRecentPhoto(boolean isRecentPhoto) {
        mIsRecentPhoto = isRecentPhoto;
    }
}
