/*
 * Carries one message between two users, with its id, text and creation time, on top of the shared
 * base fields, and flattens it into an Android Parcel and back. writeToParcel lays down the base
 * fields first, then sender, receiver, id, text and time, and readFromParcel consumes them in that
 * same order, so the two methods must change together. A null id or text travels as the "NONE"
 * marker and comes back as null.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

public class SocialNetworkMessage extends SocialNetworkObject{
	
	protected SocialNetworkUser mSender;
	protected SocialNetworkUser mReceiver;
	protected String mId;
	protected String mMessage;
	protected long mCreateTime;
	
	/**
	 * Fixes the class type to "SocialNetworkMessage", even for a subclass instance.
	 */
	public SocialNetworkMessage(){
		super(SocialNetworkMessage.class.getSimpleName());
	}
	
	/**
	 * The implicit no-argument base constructor runs first, then readFromParcel overwrites its
	 * defaults with the parcelled values.
	 */
	public SocialNetworkMessage(Parcel source){
		readFromParcel(source);		
	}
	
	public static final Parcelable.Creator<SocialNetworkMessage> CREATOR = new Parcelable.Creator<SocialNetworkMessage>() {

				@Override
				public SocialNetworkMessage[] newArray(int size) {
					return new SocialNetworkMessage[size];
				}

				@Override
				public SocialNetworkMessage createFromParcel(Parcel source) {
					return new SocialNetworkMessage(source);
				}

	};
	
	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		mSender = source.readParcelable(getClass().getClassLoader());
		mReceiver = source.readParcelable(getClass().getClassLoader());

		mId = source.readString();
		// A real id equal to "NONE" also comes back as null, the same as an absent one.
		mId = mId.equals("NONE") ? null : mId;

		mMessage = source.readString();
		mMessage = mMessage.equals("NONE") ? null : mMessage;

		mCreateTime = source.readLong();	
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(mSender, 0);
		dest.writeParcelable(mReceiver, 0);

		dest.writeString((mId == null) ? "NONE" : mId);

		dest.writeString((mMessage == null) ? "NONE" : mMessage);

		dest.writeLong(mCreateTime);
	}
	
	public void setSender(SocialNetworkUser sender){
		mSender = sender;
	}
	
	public void setReceiver(SocialNetworkUser receiver){
		mReceiver = receiver;
	}
	
	public void setId(String id){
		mId = id;
	}
	
	public void setMessage(String message){
		mMessage = message;
	}
	
	public void setCreateTime(long createTime){
		mCreateTime = createTime;
	}
	
	

    public SocialNetworkUser getReceiver() {
        return mReceiver;
    }

    public SocialNetworkUser getSender() {
        return mSender;
    }
}
