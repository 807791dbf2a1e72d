package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * location with every field the service stores.
 */
public class DetailSocialNetworkLocation extends SocialNetworkLocation {

    public DetailSocialNetworkLocation() {
        super();
    }

    public DetailSocialNetworkLocation(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailSocialNetworkLocation> CREATOR = new Parcelable.Creator<DetailSocialNetworkLocation>() {
        public DetailSocialNetworkLocation[] newArray(int size) {
            return new DetailSocialNetworkLocation[size];
        }

        public DetailSocialNetworkLocation createFromParcel(Parcel in) {
            return new DetailSocialNetworkLocation(in);
        }
    };
}
