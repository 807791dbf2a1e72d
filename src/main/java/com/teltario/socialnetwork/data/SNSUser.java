/*
 * Plain holder for one user's profile fields. Setters store values and getters return them, with
 * no checks or conversions. getName, getBirthday and getCurrentLocation read the same fields as
 * getUserName, getUserBirthday and getUserCurrentLocation.
 */
package com.teltario.socialnetwork.data;

public  class SNSUser {

	protected String mUserId;
	protected String mName;
	/**
	 * Starts as an empty string rather than null, so reading the image URL before any set yields
	 * "". setUserImageUrl stores whatever it is given, null included.
	 */
	protected String mUserImageUrl = "";
	protected String mBirthday;
	protected SNSPlace mHometownLocation;
	protected SNSPlace mCurrentLocation;
	protected int mSource;
	/**
	 * The relation code is 3 until setMyRelation replaces it. This class does not define what the
	 * numbers mean.
	 */
	protected int mMyRealtion = 3;
	/**
	 * mFavorite and mVoteCount start at zero and have no accessors in this class.
	 */
	protected int mFavorite = 0;
	protected int mVoteCount = 0;
	public void setUserId(String UserId){
		mUserId = UserId;
	}
	public void setUserName(String Name){
		mName = Name;
	}
	public void setUserImageUrl(String ImageUrl){
		mUserImageUrl = ImageUrl;
	}
	public void setUserBirthday(String Date){
		mBirthday = Date;
	}
	public void setUserHometownLocation(SNSPlace Location){
		mHometownLocation = Location;
	}
	public void setUserCurrentLocation(SNSPlace Location){
		mCurrentLocation = Location;
	}
	public void setUserSource(int Source){
		mSource = Source;
	}
	public void setMyRelation(int nRelation){
		mMyRealtion = nRelation;
	}
	public String getUserId(){
		return mUserId;
	}
	public String getUserName(){
		return mName;
	}
	public String getUserImageUrl(){
		return mUserImageUrl;
	}
	public String getUserBirthday(){
		return mBirthday;
	}
	public SNSPlace getUserHometownLocation(){
		return mHometownLocation;
	}
	public SNSPlace getUserCurrentLocation(){
		return mCurrentLocation;
	}
	public int getMyRelation(){
		return mMyRealtion;
	}

    public int getSource() {
        return mSource;
    }

    public String getName() {
        return mName;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public SNSPlace getCurrentLocation() {
        return mCurrentLocation;
    }
}
