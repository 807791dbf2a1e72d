/*
 * Facebook video that adds an int length to the video fields. The no-arg constructor sets source
 * tag 1, and the length is appended as the last int of the parcel layout, after the video base
 * fields.
 */
package com.teltario.socialnetwork.model.media;

import android.os.Parcel;
import android.os.Parcelable;

public class FacebookVideo extends SocialNetworkVideo {

    public FacebookVideo() {
        super();
        mSource = 1;
    }

    public FacebookVideo(Parcel in) {
        super(in);
        mLength = in.readInt();
    }

    protected int mLength;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must follow the base write because the Parcel constructor reads the length only after
        // super(in).
        dest.writeInt(mLength);
    }

    public static final Parcelable.Creator<FacebookVideo> CREATOR =
            new Parcelable.Creator<FacebookVideo>() {
        public FacebookVideo[] newArray(int size) {
            return new FacebookVideo[size];
        }

        public FacebookVideo createFromParcel(Parcel in) {
            return new FacebookVideo(in);
        }
    };

    public void setLength(int length) {
        mLength = length;
    }

    public int getLength() {
        return mLength;
    }
}
