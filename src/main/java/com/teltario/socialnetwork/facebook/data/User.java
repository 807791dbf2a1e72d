package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.data.SNSUser;

/**
 * Facebook user with public profile text fields, a gender code and an optional significant-other
 * User, which starts as null.
 */
public class User extends SNSUser{
	
	public String about_me,relationship_status,interests,activities,description,email,privacy,category;
	private int mGender;
	/**
	 * members and fans start at -1 rather than 0, so a set value of 0 can be told apart from one
	 * never set.
	 */
	public int members = -1 ;
	public int fans = -1 ;
	public String coverUrl = "";
	public User mSignificant = null ;
	
	
	public int getGender(){
		return mGender;
	}
	public void setGender(int gender){
		mGender = gender;
	}
	
	public void setSignificant( User user ){
		mSignificant = user;
	}
	public User getSignificant(){
		return mSignificant;
	}
	
}
