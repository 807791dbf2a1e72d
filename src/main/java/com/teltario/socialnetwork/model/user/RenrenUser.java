/*
 * Renren user model adding educations, employment, group, interests and a hometown location to
 * SocialNetworkUser, tagged with source 8 by its non-parcel constructors. Serialisation is
 * delegated to the base class in both directions, so the added fields are set and read through the
 * accessors.
 */
package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkLocation;

public class RenrenUser extends SocialNetworkUser {

	protected String mEducations;

	protected String mEmployment;

	protected String mGroup;

	protected String mInterests;

	protected SocialNetworkLocation mHometown;

	public RenrenUser() {
		this(RenrenUser.class.getSimpleName());
	}
	
	/**
	 * Both the no-arg path and direct calls set source 8, the same value RenrenNotification uses
	 * for its source.
	 */
	public RenrenUser(String classtype) {
		super(classtype);
		mSource = 8;
	}
	
	public RenrenUser(Parcel src) {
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

	public static final Parcelable.Creator<RenrenUser> CREATOR = new Parcelable.Creator<RenrenUser>() {

		public RenrenUser[] newArray(int size) {
			return new RenrenUser[size];
		}

		public RenrenUser createFromParcel(Parcel source) {
			return new RenrenUser(source);
		}
	};

	public void setEducations(String education) {
		mEducations = education;
	}

	public void setEmployment(String employment) {
		mEmployment = employment;
	}

	public void setGroup(String group) {
		mGroup = group;
	}

	public void setInterests(String interests) {
		mInterests = interests;
	}

	public void setHometown(SocialNetworkLocation hometown) {
		mHometown = hometown;
	}

    /**
     * Getters return the stored references as they are; hometown is null until setHometown is
     * called.
     */
    public SocialNetworkLocation getHometown() {
        return mHometown;
    }

    public String getEducations() {
        return mEducations;
    }

    public String getEmployment() {
        return mEmployment;
    }

    public String getGroup() {
        return mGroup;
    }

    public String getInterests() {
        return mInterests;
    }
}
