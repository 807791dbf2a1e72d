/*
 * Base notification model shared by the network-specific notifications: it holds the sender,
 * message, creation time and read status, and serialises them through a Parcel after the
 * SocialNetworkObject data. Subclasses call super in both the Parcel constructor and writeToParcel
 * and then append their own fields, so each layer's read order must mirror its write order.
 */
package com.teltario.socialnetwork.model.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

public class SocialNetworkNotification extends SocialNetworkObject {
	
	protected String mId;
	
	protected String mObjectId;
	
	protected long mCreatedTime;
	
	protected int mReadStatus;
	
	protected SocialNetworkUser mSender;
	
	protected String mMessage;
	
	public SocialNetworkNotification(){}
	
	/**
	 * Reads in the order writeToParcel writes: time, read status, sender, message. mId and
	 * mObjectId are not read at this level.
	 */
	public SocialNetworkNotification(Parcel src){
		super(src);
		mCreatedTime = src.readLong();
		mReadStatus = src.readInt();
		mSender = src.readParcelable(getClass().getClassLoader());
		mMessage = src.readString();
	}
	
	@Override
	public int describeContents() {
        return 0; 
    } 
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(mCreatedTime);
		dest.writeInt(mReadStatus);
		// writeParcelable records the sender's concrete class, so the reader can rebuild the right
		// user subclass.
		dest.writeParcelable(mSender, 0);
		dest.writeString(mMessage);
	}
	
	public static final Parcelable.Creator<SocialNetworkNotification> CREATOR = new Parcelable.Creator<SocialNetworkNotification>() { 
        
        public SocialNetworkNotification[] newArray(int size) {  
            return new SocialNetworkNotification[size];  
        } 
      
        public SocialNetworkNotification createFromParcel(Parcel source) {
            return new SocialNetworkNotification (source);
        } 
    }; 

    public void setId(String id) {
        mId = id;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setSender(SocialNetworkUser sender) {
        mSender = sender;
    }

    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
    }
}
