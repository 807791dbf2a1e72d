/*
 * User model for source 4 that adds an int avator value, a karma score, and fans and friends
 * counts to SocialNetworkUser. Parceling is delegated entirely to the base class, and the added
 * values are set and read through plain accessors.
 */
package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

public class SylelinUser extends SocialNetworkUser {

	protected int mAvator;

	/**
	 * Karma is a float, the only non-integer number among the added fields.
	 */
	protected float mKarma;

	protected int mFansCount;

	protected int mFriendsCount;

	public SylelinUser() {
		this(SylelinUser.class.getSimpleName());
	}

	/**
	 * Reached from the no-arg constructor, with the simple class name as the type.
	 */
	public SylelinUser(String classtype) {
		super(classtype);
		mSource = 4;
	}
	
	public SylelinUser(Parcel src) {
		super(src);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<SylelinUser> CREATOR = new Parcelable.Creator<SylelinUser>() {

		public SylelinUser[] newArray(int size) {
			return new SylelinUser[size];
		}

		public SylelinUser createFromParcel(Parcel source) {
			return new SylelinUser(source);
		}
	};

	public void setKarma(float karma) {
		mKarma = karma;
	}

	public void setAvator(int avator) {
		mAvator = avator;
	}

	public void setFansCount(int count) {
		mFansCount = count;
	}

	public void setFriendsCount(int count) {
		mFriendsCount = count;
	}

    public int getAvator() {
        return mAvator;
    }

    public int getFansCount() {
        return mFansCount;
    }

    public int getFriendsCount() {
        return mFriendsCount;
    }

    public float getKarma() {
        return mKarma;
    }
}
