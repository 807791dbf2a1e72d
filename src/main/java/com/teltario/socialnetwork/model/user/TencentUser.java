/*
 * Extends the base user with idol, fan and favourite counts, and on normal construction stores 64
 * in the inherited mSource field.
 */
package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

public class TencentUser extends SocialNetworkUser {

	public static final Parcelable.Creator<TencentUser> CREATOR = new Parcelable.Creator<TencentUser>() {
		@Override
		public TencentUser[] newArray(int size) {
			return new TencentUser[size];
		}

		@Override
		public TencentUser createFromParcel(Parcel in) {
			return new TencentUser(in);
		}
	};

	protected int mIdolCount;
	protected int mFanCount;
	protected int mFavoriteCount;

	public TencentUser() {
		this(TencentUser.class.getSimpleName());
	}

	public TencentUser(String className) {
		super(className);
		// The Parcel constructor does not run this line, so mSource then holds whatever the base
		// class assigns.
		mSource = 64;
	}

	public TencentUser(Parcel in) {
		super(in);
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the base fields are written and read, so the three counts come back as 0 after a
		// round trip.
		super.writeToParcel(dest, flags);
	}

	public void setIdolCount(int idolCount) {
		mIdolCount = idolCount;
	}

	public void setFanCount(int fanCount) {
		mFanCount = fanCount;
	}

	public void setFavoriteCount(int favoriteCount) {
		mFavoriteCount = favoriteCount;
	}
}
