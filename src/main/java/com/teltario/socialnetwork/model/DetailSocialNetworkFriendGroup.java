package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * friendgroup with every field the service stores.
 */
public class DetailSocialNetworkFriendGroup extends SocialNetworkFriendGroup {

    public DetailSocialNetworkFriendGroup() {
        super();
    }

    public DetailSocialNetworkFriendGroup(Parcel in) {
        super(in);
        // own fields
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // own fields
    }

    public static final Parcelable.Creator<DetailSocialNetworkFriendGroup> CREATOR = new Parcelable.Creator<DetailSocialNetworkFriendGroup>() {
        public DetailSocialNetworkFriendGroup[] newArray(int size) {
            return new DetailSocialNetworkFriendGroup[size];
        }

        public DetailSocialNetworkFriendGroup createFromParcel(Parcel in) {
            return new DetailSocialNetworkFriendGroup(in);
        }
    };
}
