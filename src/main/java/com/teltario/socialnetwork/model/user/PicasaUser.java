/*
 * Picasa user model with friend, family and contact flags on top of SocialNetworkUser, tagged with
 * source 128 when built through its non-parcel constructors. Parceling goes entirely through the
 * base class, which writes and reads its own data, while the flags are filled by the setters.
 */
package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

public class PicasaUser extends SocialNetworkUser{
	
	protected boolean mIsFriend;
	
	protected boolean mIsFamily;
	
	protected boolean mIsContact;
	
	public PicasaUser() {
		this(PicasaUser.class.getSimpleName());
	}
	
	/**
	 * Reached from the no-arg constructor, with the simple class name as the type.
	 */
	public PicasaUser(String classtype) {
		super(classtype);
		mSource = 128;
	}
	
	public PicasaUser(Parcel src) {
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
	
	public static final Parcelable.Creator<PicasaUser> CREATOR = new Parcelable.Creator<PicasaUser>() { 
        
        public PicasaUser[] newArray(int size) {  
            return new PicasaUser[size];  
        } 
      
        public PicasaUser createFromParcel(Parcel source) {
            return new PicasaUser (source);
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
