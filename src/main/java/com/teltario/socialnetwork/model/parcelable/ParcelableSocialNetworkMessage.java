/*
 * Parcelable carrier for a direct message between two users, able to convert itself into a
 * SocialNetworkMessage. Sender and receiver travel as ParcelableSocialNetworkUser, and the id and
 * text use the string NONE to stand for null. getSocialNetworkMessage builds the model object only
 * when the stored class type names SocialNetworkMessage.
 */
package com.teltario.socialnetwork.model.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkMessage;
import com.teltario.socialnetwork.model.SocialNetworkObject;

public class ParcelableSocialNetworkMessage extends SocialNetworkObject {
	protected ParcelableSocialNetworkUser mSender;
	protected ParcelableSocialNetworkUser mReceiver;
	protected String mId; 
	protected String mMessage;
	protected long mCreateTime;
	
	public ParcelableSocialNetworkMessage() {
		this(ParcelableSocialNetworkMessage.class.getSimpleName());
	}
	
	public ParcelableSocialNetworkMessage(String classtype) {
		super(classtype);
	}
	
	/**
	 * Builds the object purely from the parcel by reusing readFromParcel, the same method an
	 * existing instance can call to refill itself.
	 */
	public ParcelableSocialNetworkMessage(Parcel src) {
		readFromParcel(src);
	}
	
	@Override
	public void readFromParcel(Parcel src) {
		super.readFromParcel(src);
		mSender = src.readParcelable(getClass().getClassLoader());
		mReceiver = src.readParcelable(getClass().getClassLoader());
		// "NONE" stands for a null string in the parcel
		mId = src.readString();
		// The equals calls rely on writeToParcel never writing null for these two fields. A real
		// id or text of exactly NONE also comes back as null.
		if (mId.equals("NONE")) mId = null;
		mMessage = src.readString();
		if (mMessage.equals("NONE")) mMessage = null;
		mCreateTime = src.readLong();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(mSender, 0);
		dest.writeParcelable(mReceiver, 0);
		dest.writeString(mId == null ? "NONE" : mId);
		dest.writeString(mMessage == null ? "NONE" : mMessage);
		dest.writeLong(mCreateTime);
	}
	
	public SocialNetworkMessage getSocialNetworkMessage() {
		SocialNetworkMessage snm = null;
		// Any other class type yields null, so callers must handle a null result.
		if (mClassType.equals(SocialNetworkMessage.class.getSimpleName())) {
			snm = new SocialNetworkMessage();
			fillSocialNetworkMessage(snm);
		}
		return snm;
	}
	
	private void fillSocialNetworkMessage(SocialNetworkMessage snm) {
		if (snm == null) return;
		// Both mSender and mReceiver are dereferenced here, so both must be set before conversion.
		snm.setSender(mSender.getSocialNetworkUser());
		snm.setReceiver(mReceiver.getSocialNetworkUser());
		snm.setId(mId);
		snm.setMessage(mMessage);
		snm.setCreateTime(mCreateTime);
	}
	
	public static final Parcelable.Creator<ParcelableSocialNetworkMessage> CREATOR = new Parcelable.Creator<ParcelableSocialNetworkMessage>() {

		@Override
		public ParcelableSocialNetworkMessage createFromParcel(Parcel in) {
			return new ParcelableSocialNetworkMessage(in);
		}

		@Override
		public ParcelableSocialNetworkMessage[] newArray(int arg0) {
			return new ParcelableSocialNetworkMessage[arg0];
		}
	};
}
