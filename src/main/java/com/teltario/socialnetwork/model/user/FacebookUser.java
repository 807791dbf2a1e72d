/*
 * Facebook user profile model holding text fields such as about, email and relationship status,
 * image urls with their paths, a hometown, a partner, and fan and member counts. readFromParcel
 * restores these after the SocialNetworkUser data, in the exact order writeToParcel appends them,
 * and turns the marker string NONE back into null. The two hasSame methods compare url fields,
 * with null counting as equal to null.
 */
package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkLocation;

public class FacebookUser extends SocialNetworkUser{
	
	protected String mAboutMessage;
	
	protected String mActivities;
	
	protected String mCoverPath;
	
	protected String mCoverUrl;
	
	protected String mDescription;
	
	protected String mEmail;
	
	protected String mInterests;
	
	protected String mPrivacy;
	
	protected String mRecentPhotoPath;
	
	protected String mRecentPhotoUrl;
	
	protected String mRelationStatus;
	
	protected SocialNetworkUser mPartner;
	
	protected SocialNetworkLocation mHometown;
	
	protected String mCategory;
	
	protected int mFansCount;
	
	protected int mMembersCount;
	
	public FacebookUser() {
		this(FacebookUser.class.getSimpleName());
	}
	
	/**
	 * Passes the class type up and tags the user with source 1; the no-arg constructor supplies
	 * the simple class name as the type.
	 */
	public FacebookUser(String classtype) {
		super(classtype);
		mSource = 1;
	}
	
	/**
	 * Fills the object through readFromParcel rather than a super Parcel constructor, so base and
	 * subclass data are read in one overridable step.
	 */
	public FacebookUser(Parcel src) {
		readFromParcel(src);
	}
	
	@Override
	public void readFromParcel(Parcel src) {
		super.readFromParcel(src);
		mAboutMessage = src.readString();
		// Each string read is followed by the same check: the marker NONE becomes null, and any
		// other value, including a null read, is kept as it is.
		if("NONE".equals(mAboutMessage)) mAboutMessage = null; 
		mActivities = src.readString();
		if("NONE".equals(mActivities)) mActivities = null; 
		// The cover url is read before the cover path, matching the write order rather than the
		// order in which the fields are declared.
		mCoverUrl = src.readString();
		if("NONE".equals(mCoverUrl)) mCoverUrl = null; 
		mCoverPath = src.readString();
		if("NONE".equals(mCoverPath)) mCoverPath = null; 
		mDescription = src.readString();
		if("NONE".equals(mDescription)) mDescription = null; 
		mEmail = src.readString();
		if("NONE".equals(mEmail)) mEmail = null; 
		mInterests = src.readString();
		if("NONE".equals(mInterests)) mInterests = null; 
		mPrivacy = src.readString();
		if("NONE".equals(mPrivacy)) mPrivacy = null; 
		mRecentPhotoUrl = src.readString();
		if("NONE".equals(mRecentPhotoUrl)) mRecentPhotoUrl = null; 
		mRecentPhotoPath = src.readString();
		if("NONE".equals(mRecentPhotoPath)) mRecentPhotoPath = null; 
		mRelationStatus = src.readString();
		if("NONE".equals(mRelationStatus)) mRelationStatus = null; 
		// Hometown is read as a Parcelable with this class's loader, so its concrete class must be
		// loadable from it.
		mHometown = src.readParcelable(getClass().getClassLoader());
		mCategory = src.readString();
		if("NONE".equals(mCategory)) mCategory = null; 
		// The two counts close the record; they are ints and have no null marker.
		mFansCount = src.readInt();
		mMembersCount = src.readInt();
	}
	
	@Override
	public int describeContents() {
        return 0; 
    } 
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Strings are written as stored and readFromParcel maps NONE back to null, so the order of
		// these writes must match its reads one for one.
		dest.writeString(mAboutMessage);
		dest.writeString(mActivities);
		dest.writeString(mCoverUrl);
		dest.writeString(mCoverPath);
		dest.writeString(mDescription);
		dest.writeString(mEmail);
		dest.writeString(mInterests);
		dest.writeString(mPrivacy);
		dest.writeString(mRecentPhotoUrl);
		dest.writeString(mRecentPhotoPath);
		dest.writeString(mRelationStatus);
		// Unlike the other nested parcelables in this package, hometown is written with the
		// caller's flags instead of 0.
		dest.writeParcelable(mHometown, flags);
		dest.writeString(mCategory);
		dest.writeInt(mFansCount);
		dest.writeInt(mMembersCount);
	}
	
	public static final Parcelable.Creator<FacebookUser> CREATOR = new Parcelable.Creator<FacebookUser>() { 
        
        public FacebookUser[] newArray(int size) {  
            return new FacebookUser[size];  
        } 
      
        public FacebookUser createFromParcel(Parcel source) {
            return new FacebookUser (source);
        } 
    }; 
    
    /**
     * The setters and getters below store and return fields directly, with no copying or
     * validation; a null stored in a string field is written to the parcel as it is.
     */
    public void setCoverPath(String path) {
    	mCoverPath = path;
    }
    
    public void setRecentPhotoPath(String path) {
    	mRecentPhotoPath = path;
    }
    
    public void setAboutMessage(String about) {
		mAboutMessage = about;
	}
    
    public void setActivities(String activities) {
		mActivities = activities;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setEmail(String email) {
		mEmail = email;
	}
	
	public void setInterests(String interests) {
		mInterests = interests;
	}

	public void setPrivacy(String privacy) {
		mPrivacy = privacy;
	}

	public void setRelationStatus(String relationStatus) {
		mRelationStatus = relationStatus;
	}

	public void setHometown(SocialNetworkLocation hometown) {
		mHometown = hometown;
	}

	public void setPartner(SocialNetworkUser partner) {
		mPartner = partner;
	}
	
	public void setCategory(String category) {
		mCategory = category;
	}
	
	public void setFansCount(int count) {
		mFansCount = count;
	}
	
	public void setMembersCount(int count) {
		mMembersCount = count;
	}
	

    public void setCoverUrl(String coverUrl) {
        mCoverUrl = coverUrl;
    }

    public void setRecentPhotoUrl(String recentPhotoUrl) {
        mRecentPhotoUrl = recentPhotoUrl;
    }

    public String getAboutMessage() {
        return mAboutMessage;
    }

    public String getActivities() {
        return mActivities;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getInterests() {
        return mInterests;
    }

    public String getPrivacy() {
        return mPrivacy;
    }

    public String getRelationStatus() {
        return mRelationStatus;
    }

    public SocialNetworkLocation getHometown() {
        return mHometown;
    }

    public SocialNetworkUser getPartner() {
        return mPartner;
    }

    public String getCategory() {
        return mCategory;
    }

    public int getFansCount() {
        return mFansCount;
    }

    public int getMembersCount() {
        return mMembersCount;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public String getCoverPath() {
        return mCoverPath;
    }

    public String getRecentPhotoUrl() {
        return mRecentPhotoUrl;
    }

    public String getRecentPhotoPath() {
        return mRecentPhotoPath;
    }

    /**
     * True when the other object names the same cover url (both may have none).
     */
    public boolean hasSameCoverUrl(FacebookUser other) {
        if (other == null) {
            return false;
        }
        // Null-safe comparison: two nulls match, a null and a non-null never do, and otherwise
        // String.equals decides. For example, null against null gives true, and null against a url
        // gives false.
        return mCoverUrl == null ? other.mCoverUrl == null : mCoverUrl.equals(other.mCoverUrl);
    }

    /**
     * True when the other object names the same recentphoto url (both may have none).
     */
    public boolean hasSameRecentPhotoUrl(FacebookUser other) {
        if (other == null) {
            return false;
        }
        // Applies the same rule as hasSameCoverUrl to mRecentPhotoUrl.
        return mRecentPhotoUrl == null ? other.mRecentPhotoUrl == null : mRecentPhotoUrl.equals(other.mRecentPhotoUrl);
    }
}
