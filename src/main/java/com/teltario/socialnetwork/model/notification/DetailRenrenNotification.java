/*
 * Renren notification that also carries an object type string, and writes mId and mObjectId into
 * the parcel, which SocialNetworkNotification's own writeToParcel does not write. These three
 * strings follow the base fields in the stream, so the read order and the write order must stay in
 * step.
 */
package com.teltario.socialnetwork.model.notification;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailRenrenNotification extends RenrenNotification{
	
	protected String mObjectRRType;
	
	public DetailRenrenNotification() {
		super();
	}

	public DetailRenrenNotification(Parcel src) {
		super(src);
		mObjectRRType = src.readString();
		mId = src.readString();
		mObjectId = src.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The order here must match the reads in the Parcel constructor: the type, then the id,
		// then the object id.
		dest.writeString(mObjectRRType);
		dest.writeString(mId);
		dest.writeString(mObjectId);
	}
	
	public static final Parcelable.Creator<DetailRenrenNotification> CREATOR = new Parcelable.Creator<DetailRenrenNotification>() {
		
		public DetailRenrenNotification[] newArray(int size) {
			return new DetailRenrenNotification[size];
		}
		
		public DetailRenrenNotification createFromParcel(Parcel source) {
			return new DetailRenrenNotification (source);
		}
	};
}
