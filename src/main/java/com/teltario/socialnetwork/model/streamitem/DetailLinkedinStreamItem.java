package com.teltario.socialnetwork.model.streamitem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * LinkedIn stream item (source 256) with every field the service stores.
 */
public class DetailLinkedinStreamItem extends SocialNetworkStreamItem {

    public DetailLinkedinStreamItem() {
        super();
        mSource = 256;
    }

    public DetailLinkedinStreamItem(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailLinkedinStreamItem> CREATOR = new Parcelable.Creator<DetailLinkedinStreamItem>() {
        public DetailLinkedinStreamItem[] newArray(int size) {
            return new DetailLinkedinStreamItem[size];
        }

        public DetailLinkedinStreamItem createFromParcel(Parcel in) {
            return new DetailLinkedinStreamItem(in);
        }
    };
}
