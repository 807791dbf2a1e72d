package com.teltario.socialnetwork.model.streamitem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sylelin stream item (source 4) with every field the service stores.
 */
public class DetailSylelinStreamItem extends SocialNetworkStreamItem {

    public DetailSylelinStreamItem() {
        super();
        mSource = 4;
    }

    public DetailSylelinStreamItem(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailSylelinStreamItem> CREATOR = new Parcelable.Creator<DetailSylelinStreamItem>() {
        public DetailSylelinStreamItem[] newArray(int size) {
            return new DetailSylelinStreamItem[size];
        }

        public DetailSylelinStreamItem createFromParcel(Parcel in) {
            return new DetailSylelinStreamItem(in);
        }
    };
}
