/*
 * Forms the base for network videos. Both constructors set the media type to VIDEO, and the class
 * adds a video URL. writeToParcel appends the URL after the superclass fields, and the Parcel
 * constructor reads it back at that position. Subclasses then append their own fields after it.
 */
package com.teltario.socialnetwork.model.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the networks' videos.
 */
public class SocialNetworkVideo extends SocialNetworkMedia {

    public SocialNetworkVideo() {
        super();
        mType = MediaType.VIDEO;
    }

    public SocialNetworkVideo(Parcel in) {
        super(in);
        // The type is set after super(in), so VIDEO replaces whatever the superclass left there.
        mType = MediaType.VIDEO;
        mVideoUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Subclasses write their extra fields after this string, so moving it shifts every
        // subclass's read position.
        dest.writeString(mVideoUrl);
    }

    public static final Parcelable.Creator<SocialNetworkVideo> CREATOR = new Parcelable.Creator<SocialNetworkVideo>() {
        public SocialNetworkVideo[] newArray(int size) {
            return new SocialNetworkVideo[size];
        }

        public SocialNetworkVideo createFromParcel(Parcel in) {
            return new SocialNetworkVideo(in);
        }
    };

    protected String mVideoUrl;

    public void setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }
}
