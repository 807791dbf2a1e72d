package com.teltario.socialnetwork.model.streamitem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stream item from Facebook (source 1).
 */
public class FacebookStreamItem extends SocialNetworkStreamItem {

    public FacebookStreamItem() {
        super();
        mSource = 1;
    }

    public FacebookStreamItem(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<FacebookStreamItem> CREATOR = new Parcelable.Creator<FacebookStreamItem>() {
        public FacebookStreamItem[] newArray(int size) {
            return new FacebookStreamItem[size];
        }

        public FacebookStreamItem createFromParcel(Parcel in) {
            return new FacebookStreamItem(in);
        }
    };
}
