package com.teltario.socialnetwork.model.streamitem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Facebook stream item with every field the service stores.
 */
public class DetailFacebookStreamItem extends FacebookStreamItem {

    public DetailFacebookStreamItem() {
        super();
    }

    public DetailFacebookStreamItem(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailFacebookStreamItem> CREATOR = new Parcelable.Creator<DetailFacebookStreamItem>() {
        public DetailFacebookStreamItem[] newArray(int size) {
            return new DetailFacebookStreamItem[size];
        }

        public DetailFacebookStreamItem createFromParcel(Parcel in) {
            return new DetailFacebookStreamItem(in);
        }
    };
}
