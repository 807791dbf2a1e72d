package com.teltario.socialnetwork.model.streamitem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Renren stream item with every field the service stores.
 */
public class DetailRenrenStreamItem extends RenrenStreamItem {

    public DetailRenrenStreamItem() {
        super();
    }

    public DetailRenrenStreamItem(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailRenrenStreamItem> CREATOR = new Parcelable.Creator<DetailRenrenStreamItem>() {
        public DetailRenrenStreamItem[] newArray(int size) {
            return new DetailRenrenStreamItem[size];
        }

        public DetailRenrenStreamItem createFromParcel(Parcel in) {
            return new DetailRenrenStreamItem(in);
        }
    };
}
