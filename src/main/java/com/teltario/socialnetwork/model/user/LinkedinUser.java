/*
 * LinkedIn user model extending SocialNetworkUser with profile text such as headline, industry,
 * skills and educations, plus follower, friend and member counts. Its constructors tag it with
 * source 256 and pass a class type name up. Parcel handling is left to the base class, so these
 * extra fields are filled through the setters and read back through the getters.
 */
package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

public class LinkedinUser extends SocialNetworkUser {
	
	protected String mDescription;
	
	protected int mFollowersCount;
	
	protected int mFriendsCount;
	
	protected String mEducations;
	
	protected String mHeadline;
	
	protected String mIndustry;
	
	protected String mInterests;
	
	protected String mSkills;
	
	protected int mMembersCount;
	
	public LinkedinUser() {
		this(LinkedinUser.class.getSimpleName());
	}

	/**
	 * The no-arg constructor calls this with LinkedinUser's simple name, so both paths set the
	 * same type and source.
	 */
	public LinkedinUser(String classtype) {
		super(classtype);
		mSource = 256;
	}

	/**
	 * Reads only what SocialNetworkUser's Parcel constructor reads; nothing specific to this class
	 * is taken from the parcel.
	 */
	public LinkedinUser(Parcel src) {
		super(src);
	}
	
	@Override
	public int describeContents() {
        return 0; 
    } 
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes only the base user data, matching the Parcel constructor, which reads nothing
		// extra.
		super.writeToParcel(dest, flags);
	}
	
	public static final Parcelable.Creator<LinkedinUser> CREATOR = new Parcelable.Creator<LinkedinUser>() { 
        
        public LinkedinUser[] newArray(int size) {  
            return new LinkedinUser[size];  
        } 
      
        public LinkedinUser createFromParcel(Parcel source) {
            return new LinkedinUser (source);
        } 
    };  
    
    public void setEducations(String educations) {
		mEducations = educations;
	}

	public void setHeadline(String headline) {
		mHeadline = headline;
	}

	public void setIndustry(String industry) {
		mIndustry = industry;
	}

	public void setInterests(String interests) {
		mInterests = interests;
	}

	public void setSkills(String skills) {
		mSkills = skills;
	}
	
	public void setFriendsCount(int count) {
		mFriendsCount = count;
	}
	
	public void setMembersCount(int count) {
		mMembersCount = count;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	public void setFollowersCount(int count) {
		mFollowersCount = count;
	}

    /**
     * Getters return the stored values directly; the counts stay 0 when they were never set.
     */
    public String getEducations() {
        return mEducations;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public String getIndustry() {
        return mIndustry;
    }

    public String getInterests() {
        return mInterests;
    }

    public String getSkills() {
        return mSkills;
    }

    public int getFriendsCount() {
        return mFriendsCount;
    }

    public int getMembersCount() {
        return mMembersCount;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getFollowersCount() {
        return mFollowersCount;
    }
}
