package com.teltario.socialnetwork.model.streamitem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Twitter stream item (source 16) with every field the service stores.
 */
public class DetailTwitterStreamItem extends SocialNetworkStreamItem {

    public DetailTwitterStreamItem() {
        super();
        mSource = 16;
    }

    public DetailTwitterStreamItem(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailTwitterStreamItem> CREATOR = new Parcelable.Creator<DetailTwitterStreamItem>() {
        public DetailTwitterStreamItem[] newArray(int size) {
            return new DetailTwitterStreamItem[size];
        }

        public DetailTwitterStreamItem createFromParcel(Parcel in) {
            return new DetailTwitterStreamItem(in);
        }
    };
}
