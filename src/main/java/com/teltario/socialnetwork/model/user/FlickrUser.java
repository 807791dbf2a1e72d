/*
 * Flickr user model that adds friend, family and contact flags to SocialNetworkUser and tags
 * itself with source 2. Its Parcel constructor and writeToParcel only delegate to the base class,
 * so the parcel carries the base user data and the three flags are set through the setters.
 */
package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

public class FlickrUser extends SocialNetworkUser {
	
	protected boolean mIsFriend;
	
	protected boolean mIsFamily;
	
	protected boolean mIsContact;
	
	public FlickrUser() {
		this(FlickrUser.class.getSimpleName());
	}
	
	/**
	 * The no-arg constructor routes here, passing the simple class name as the type.
	 */
	public FlickrUser(String classtype) {
		super(classtype);
		mSource = 2;
	}
	
	public FlickrUser(Parcel src) {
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
	
	public static final Parcelable.Creator<FlickrUser> CREATOR = new Parcelable.Creator<FlickrUser>() { 
        
        public FlickrUser[] newArray(int size) {  
            return new FlickrUser[size];  
        } 
      
        public FlickrUser createFromParcel(Parcel source) {
            return new FlickrUser (source);
        } 
    }; 
    
    public void setIsFriend(boolean isFriend) {
    	mIsFriend = isFriend;
    }
    
    public void setIsFamily(boolean isFamily) {
    	mIsFamily = isFamily;
    }
    
    public void setIsContact(boolean IsContact) {
    	mIsContact = IsContact;
    }
}
