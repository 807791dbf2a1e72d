/*
 * Carries a social-network message (id, sender, receiver, text and creation time) across Android
 * Parcels and turns it back into a SocialNetworkMessage. Fields are written after the parent's own
 * data and read back in the same order. Null strings are swapped for a "NONE" marker on write and
 * turned back into null on read. getSocialNetworkMessage builds a result only when the inherited
 * class type names SocialNetworkMessage.
 */
package com.teltario.socialnetwork.model.myparcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkMessage;
import com.teltario.socialnetwork.model.SocialNetworkObject;

public class ParcelableSocialNetworkMessage extends SocialNetworkObject {

    protected String mId = null; // Original ID
    protected ParcelableSocialNetworkUser mSender;
    protected ParcelableSocialNetworkUser mReceiver;
    protected String mMessage = null;
    protected long mCreateTime = 0;

    public ParcelableSocialNetworkMessage() {
        this(ParcelableSocialNetworkMessage.class.getSimpleName());
    }

    public ParcelableSocialNetworkMessage(String ClassType) {
        super(ClassType);
    }

    /**
     * Restores every field from a parcel produced by writeToParcel; CREATOR goes through this
     * constructor.
     */
    public ParcelableSocialNetworkMessage(Parcel in) {
        super();
        readFromParcel(in);
    }

    public static final Parcelable.Creator<ParcelableSocialNetworkMessage> CREATOR = new Parcelable.Creator<ParcelableSocialNetworkMessage>() {
        @Override
        public ParcelableSocialNetworkMessage createFromParcel(Parcel source) {
            return new ParcelableSocialNetworkMessage(source);
        }

        @Override
        public ParcelableSocialNetworkMessage[] newArray(int size) {
            return new ParcelableSocialNetworkMessage[size];
        }
    };





    @Override
    public void readFromParcel(Parcel in) {
        // Parent data comes first in both read and write, so this sequence must match
        // writeToParcel field for field.
        super.readFromParcel(in);
        // Passes this class's loader so readParcelable can locate the nested user class.
        mSender = in.readParcelable(getClass().getClassLoader());
        mReceiver = in.readParcelable(getClass().getClassLoader());
        mId = in.readString();
        if(mId.equals("NONE")){mId = null;}
        mMessage = in.readString();
        if(mMessage.equals("NONE")){mMessage = null;}
        mCreateTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mSender, 0);
        dest.writeParcelable(mReceiver, 0);
        // readString is followed by equals, so a null must never be written.
        dest.writeString(mId == null ? "NONE" : mId);
        dest.writeString(mMessage == null ? "NONE" : mMessage);
        dest.writeLong(mCreateTime);
    }
    public SocialNetworkMessage getSocialNetworkMessage() {
        // The no-arg constructor passes this class's own simple name as the type, which does not
        // match, so only an instance typed as "SocialNetworkMessage" yields a result here.
        if (mClassType.equals(SocialNetworkMessage.class.getSimpleName())) {
            SocialNetworkMessage info = new SocialNetworkMessage();
            fillSocialNetworkMessage(info);
            return info;
        }
        return null;
    }

    /**
     * Sender and receiver are each converted through their own getSocialNetworkUser before being
     * set.
     */
    private void fillSocialNetworkMessage(SocialNetworkMessage profile) {
        if (profile != null) {
            profile.setSender(this.mSender.getSocialNetworkUser());
            profile.setReceiver(this.mReceiver.getSocialNetworkUser());
            profile.setId(mId);
            profile.setMessage(mMessage);
            profile.setCreateTime(mCreateTime);
        }
    }
}
