/*
 * Tags a photo with source 1. It adds no fields of its own, so writeToParcel and the Parcel
 * constructor only delegate to SocialNetworkPhoto. CREATOR rebuilds instances through that
 * constructor.
 */
package com.teltario.socialnetwork.model.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Photo from Facebook (source 1).
 */
public class FacebookPhoto extends SocialNetworkPhoto {

    public FacebookPhoto() {
        super();
        mSource = 1;
    }

    public FacebookPhoto(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<FacebookPhoto> CREATOR = new Parcelable.Creator<FacebookPhoto>() {
        public FacebookPhoto[] newArray(int size) {
            return new FacebookPhoto[size];
        }

        public FacebookPhoto createFromParcel(Parcel in) {
            return new FacebookPhoto(in);
        }
    };
}
