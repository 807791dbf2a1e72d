/*
 * Facebook notification model that adds the names of attached users and a recipient to the base
 * notification, and carries them across a Parcel. The default constructor tags the object with
 * source 1. Parcel fields are appended after the base ones, with the string list first and then
 * the recipient.
 */
package com.teltario.socialnetwork.model.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.List;

public class FacebookNotification extends SocialNetworkNotification {
	
	protected List<String> mAttachedUserNames;
	
	protected SocialNetworkUser mRecipient;

	public FacebookNotification(){
		mSource = 1;
	}
	
	public FacebookNotification(Parcel src){
		super(src);
		mAttachedUserNames = src.createStringArrayList();
		// The recipient is read with this class's loader, so its concrete SocialNetworkUser
		// subclass must be loadable from that loader.
		mRecipient = src.readParcelable(getClass().getClassLoader());		
	}
	
	@Override
	public int describeContents() {
        return 0; 
    } 
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeStringList(mAttachedUserNames);
		dest.writeParcelable(mRecipient, 0);
	}
	
	public static final Parcelable.Creator<FacebookNotification> CREATOR = new Parcelable.Creator<FacebookNotification>() { 
        
        public FacebookNotification[] newArray(int size) {  
            return new FacebookNotification[size];  
        } 
      
        public FacebookNotification createFromParcel(Parcel source) {
            return new FacebookNotification (source);
        } 
    }; 

    public void setRecipient(SocialNetworkUser recipient) {
        mRecipient = recipient;
    }
}
