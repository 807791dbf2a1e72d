/*
 * Represents a named friend group whose member ids are held as one string. Only name and member
 * ids are parcelled, after the superclass data, so mId is null in a copy rebuilt from a Parcel.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SocialNetworkFriendGroup extends SocialNetworkObject {
    protected String mName;
    protected String mMemberIds;
    protected String mId;
    
    public SocialNetworkFriendGroup() {
    }

    /**
     * Reads name before member ids, mirroring writeToParcel; swapping either side would exchange
     * the two values.
     */
    public SocialNetworkFriendGroup(Parcel in) {
        super(in);
        mName = in.readString();
        mMemberIds = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mName);
        dest.writeString(mMemberIds);
    }

    public static final Parcelable.Creator<SocialNetworkFriendGroup> CREATOR
            = new Parcelable.Creator<SocialNetworkFriendGroup>() {

        public SocialNetworkFriendGroup createFromParcel(Parcel in) {
            return new SocialNetworkFriendGroup(in);
        }

        public SocialNetworkFriendGroup[] newArray(int size) {
            return new SocialNetworkFriendGroup[size];
        }
    };

    public void setId(String id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setMemberIds(String memberIds) {
        mMemberIds = memberIds;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getMemberIds() {
        return mMemberIds;
    }
}
