/*
 * Sina user model adding an introduction and follower and following counts to SocialNetworkUser,
 * tagged with source 32. Parceling passes through to the base class alone, and the added fields
 * have setters but no getters in this class.
 */
package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

public class SinaUser extends SocialNetworkUser{
	
	protected String mIntroduction;
	
	protected int mFollowerCount;
	
	protected int mFollowingCount;
	
	public SinaUser() {
		this(SinaUser.class.getSimpleName());
	}
	
	/**
	 * The no-arg constructor calls this with the simple class name SinaUser as the type.
	 */
	public SinaUser(String classtype) {
		super(classtype);
		mSource = 32;
	}
	
	public SinaUser(Parcel src) {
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
	
	public static final Parcelable.Creator<SinaUser> CREATOR = new Parcelable.Creator<SinaUser>() { 
        
        public SinaUser[] newArray(int size) {  
            return new SinaUser[size];  
        } 
      
        public SinaUser createFromParcel(Parcel source) {
            return new SinaUser (source);
        } 
    }; 
    
    public void setIntroduction(String introduction) {
    	mIntroduction = introduction;
    }
    
    /**
     * The counts are plain ints stored without any range check.
     */
    public void setFollowerCount(int count) {
    	mFollowerCount = count;
    }
    
    public void setFollowingCount(int count) {
    	mFollowingCount = count;
    }
	
}
