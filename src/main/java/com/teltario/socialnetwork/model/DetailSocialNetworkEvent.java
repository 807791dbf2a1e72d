package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * event with every field the service stores.
 */
public class DetailSocialNetworkEvent extends SocialNetworkEvent {

    public DetailSocialNetworkEvent() {
        super();
    }

    public DetailSocialNetworkEvent(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailSocialNetworkEvent> CREATOR = new Parcelable.Creator<DetailSocialNetworkEvent>() {
        public DetailSocialNetworkEvent[] newArray(int size) {
            return new DetailSocialNetworkEvent[size];
        }

        public DetailSocialNetworkEvent createFromParcel(Parcel in) {
            return new DetailSocialNetworkEvent(in);
        }
    };
}
