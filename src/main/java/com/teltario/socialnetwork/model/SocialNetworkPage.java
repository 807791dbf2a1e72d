/*
 * Models a page with counts, a location, descriptive text fields, an opening-hours table and URLs,
 * exposed through plain setters and getters. Parcelling passes straight through to the base
 * object, so a page rebuilt from a Parcel carries the base fields, and each page-specific field
 * keeps its Java default. The opening-hours table is allocated only by the no-argument
 * constructor; the other two constructors leave it null until setOpeningHours is called.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

public class SocialNetworkPage extends SocialNetworkObject {
	
	/**
	 * Indexed [row][column], with 7 rows of 2 columns when built by the no-argument constructor;
	 * setOpeningHours can replace it with an array of any shape.
	 */
	private String[][] mOpeningHours;
	
	public SocialNetworkPage(){
		super(SocialNetworkPage.class.getSimpleName());
		// Array.newInstance with dimensions {7, 2} gives the same result as new String[7][2]:
		// seven rows, each a two-element array of nulls.
		int[] dimensions = {7, 2};
		mOpeningHours = (String[][])Array.newInstance(String.class, dimensions);
	}
	
	/**
	 * Lets subclasses set their own class-type label; unlike the no-argument constructor it leaves
	 * mOpeningHours null.
	 */
	public SocialNetworkPage(String classType){
		super(classType);
	}
	
	/**
	 * Runs the implicit base no-argument constructor (source 0, unique id "NONE"), then
	 * readFromParcel replaces those values; mOpeningHours stays null on this path.
	 */
	public SocialNetworkPage(Parcel source) {
		readFromParcel(source);
	}
	
	public static final Parcelable.Creator<SocialNetworkPage> CREATOR = new Parcelable.Creator<SocialNetworkPage>() {

		@Override
		public SocialNetworkPage[] newArray(int size) {
			return new SocialNetworkPage[size];
		}

		@Override
		public SocialNetworkPage createFromParcel(Parcel source) {
			return new SocialNetworkPage(source);
		}

	};
	
	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

    /**
     * The counts default to 0 and the references to null until their setters run.
     */
    protected int mFansCount;
    protected int mCheckinsCount;
    protected SocialNetworkLocation mLocation;
    protected String mAbout;
    protected String mBudgets;
    protected String mCategories;
    protected String mCoverThumbnailUrl;
    protected String mCoverUrl;
    protected String mDescription;
    protected String mFeatures;
    protected String mGeneralInfo;
    protected String mId;
    protected String mName;
    protected String mPageUrl;
    protected String mPhone;
    protected String mType;
    protected String mWebsite;

    public void setFansCount(int fansCount) {
        mFansCount = fansCount;
    }

    public void setCheckinsCount(int checkinsCount) {
        mCheckinsCount = checkinsCount;
    }

    public void setLocation(SocialNetworkLocation location) {
        mLocation = location;
    }

    public void setAbout(String about) {
        mAbout = about;
    }

    public void setBudgets(String budgets) {
        mBudgets = budgets;
    }

    public void setCategories(String categories) {
        mCategories = categories;
    }

    public void setCoverThumbnailUrl(String coverThumbnailUrl) {
        mCoverThumbnailUrl = coverThumbnailUrl;
    }

    public void setCoverUrl(String coverUrl) {
        mCoverUrl = coverUrl;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setFeatures(String features) {
        mFeatures = features;
    }

    public void setGeneralInfo(String generalInfo) {
        mGeneralInfo = generalInfo;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPageUrl(String pageUrl) {
        mPageUrl = pageUrl;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through this page.
     */
    public void setOpeningHours(String[][] openingHours) {
        mOpeningHours = openingHours;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public SocialNetworkLocation getLocation() {
        return mLocation;
    }

    public int getFansCount() {
        return mFansCount;
    }

    public int getCheckinsCount() {
        return mCheckinsCount;
    }

    public String getAbout() {
        return mAbout;
    }

    public String getBudgets() {
        return mBudgets;
    }

    public String getCategories() {
        return mCategories;
    }

    public String getCoverThumbnailUrl() {
        return mCoverThumbnailUrl;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getFeatures() {
        return mFeatures;
    }

    public String getGeneralInfo() {
        return mGeneralInfo;
    }

    public String getPageUrl() {
        return mPageUrl;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getType() {
        return mType;
    }

    public String getWebsite() {
        return mWebsite;
    }

    protected String mDBOpeningHours;

    public String getDBOpeningHours() {
        return mDBOpeningHours;
    }
}
