/*
 * Lists the account actions passed between the receiver and the service and makes them Parcelable,
 * so that a list of them can travel inside an Intent extra; each constant is written as its name
 * and read back by name.
 */
package com.teltario.server.snm.receiver;

import android.os.Parcel;
import android.os.Parcelable;

public enum AccountOperation implements Parcelable {
	NONE,
	FB_LOGIN,
	FB_LOGOUT,
	GOOGLE_LOGOUT,
	SYLELIN_LOGOUT,
	TWITTER_LOGOUT,
	LINKEDIN_LOGOUT,
	FLICKR_LOGOUT,
	TWITTER_LOGIN,
	SYLELIN_LOGIN;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name());
	}

	public static final Parcelable.Creator<AccountOperation> CREATOR = new Parcelable.Creator<AccountOperation>() {

		@Override
		public AccountOperation createFromParcel(Parcel in) {
			// valueOf throws IllegalArgumentException if the parcel holds a name that no constant
			// has, and NullPointerException if the string is null.
			return AccountOperation.valueOf(in.readString());
		}

		@Override
		public AccountOperation[] newArray(int size) {
			return new AccountOperation[size];
		}
	};
}
