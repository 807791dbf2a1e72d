/*
 * Extends the base user with follower and following counts and a description, exposed through
 * setters and getters. Normal construction stores 16 in the inherited mSource field, while
 * parcelling is left wholly to the base class.
 */
package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

public class TwitterUser extends SocialNetworkUser {

	public static final Parcelable.Creator<TwitterUser> CREATOR = new Parcelable.Creator<TwitterUser>() {
		@Override
		public TwitterUser[] newArray(int size) {
			return new TwitterUser[size];
		}

		@Override
		public TwitterUser createFromParcel(Parcel in) {
			return new TwitterUser(in);
		}
	};

	protected int mFollowerCount;
	protected int mFollowingCount;
	protected String mDescription;

	public TwitterUser() {
		this(TwitterUser.class.getSimpleName());
	}

	public TwitterUser(String className) {
		super(className);
		// The Parcel constructor skips this, since that path goes through super(in) only.
		mSource = 16;
	}

	public TwitterUser(Parcel in) {
		super(in);
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The counts and description are not written, so after a round trip the counts read 0 and
		// the description reads null.
		super.writeToParcel(dest, flags);
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	@Deprecated
	public void setWebsiteUrl(String websiteUrl) {

	}

	public void setFollowerCount(int followerCount) {
		mFollowerCount = followerCount;
	}

	public void setFollowingCount(int followingCount) {
		mFollowingCount = followingCount;
	}

    public int getFollowerCount() {
        return mFollowerCount;
    }

    public int getFollowingCount() {
        return mFollowingCount;
    }

    public String getDescription() {
        return mDescription;
    }
}
