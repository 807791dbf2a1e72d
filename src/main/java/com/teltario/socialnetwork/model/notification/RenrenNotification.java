/*
 * Renren notification that adds a list of attached user names to the base notification and
 * round-trips that list through a Parcel after the base fields. The no-arg constructor tags it
 * with source 8.
 */
package com.teltario.socialnetwork.model.notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class RenrenNotification extends SocialNetworkNotification{
	
	protected List<String> mAttachedUserNames;
	
	public RenrenNotification() {
		mSource = 8;
	}
	
	public RenrenNotification(Parcel src) {
		super(src);
		// createStringArrayList returns null when a null list was written, so this field can come
		// back null.
		mAttachedUserNames = src.createStringArrayList();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeStringList(mAttachedUserNames);
	}
	
	public static final Parcelable.Creator<RenrenNotification> CREATOR = new Parcelable.Creator<RenrenNotification>() {
		
		public RenrenNotification[] newArray(int size) {
			return new RenrenNotification[size];
		}
		
		public RenrenNotification createFromParcel(Parcel source) {
			return new RenrenNotification (source);
		}
	};
}
