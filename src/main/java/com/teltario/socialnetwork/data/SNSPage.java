/*
 * Collects one page's profile: text fields such as name, about and description, fan and check-in
 * counts, image and page URLs, categories, a location, hours, budget entries, restaurant services
 * and specialties, payment options and a price range. The constructor builds every collection and
 * nested object, so their getters return empty or default objects, not null, until a setter
 * replaces them. Setters store the references they are given, so a list passed to setCategory or
 * setBudget is the same object the caller holds, and later changes by either side show through.
 */
package com.teltario.socialnetwork.data;

import java.util.ArrayList;
import java.util.List;

public class SNSPage {
	private String mId;
	private String mName;
	private String mAbout;
	private String mBio;
	private String mBookingAgent;
	/**
	 * A long, while mFanCount is an int, so check-in counts above Integer.MAX_VALUE fit here but
	 * fan counts do not.
	 */
	private long mCheckinCount;
	private String mCurrentLocation;
	private String mCulinaryTeam;
	private String mDescription;
	private String mFeatures;
	private String mFoodStyles;
	private String mGeneralInfo;
	private String mGeneralManager;
	private String mPageUrl;
	private int mFanCount;
	private String mPhone;
	private String mCover;
	private String mPic;
	private String mType;
	private String mWebsite;
	private List<SNSCategory> mCategories;
	private SNSPlace mLocation;
	private SNSHour mHour;
	private List<SNSBudget> mBudget;
	private SNSRestaurantServices mRestaurantServices;
	private SNSRestaurantSpecialties mRestaurantSpecialties;
	private SNSPaymentOptions mPaymentOptions;
	private String mPriceRange;

	/**
	 * Building empty lists and blank nested objects up front lets callers fill them in place, for
	 * example getBudget().add(b), with no null check. Setting the fan count to 0 matches the int
	 * default.
	 */
	public SNSPage() {
		mCategories = new ArrayList<SNSCategory>();
		mLocation = new SNSPlace();
		mFanCount = 0;
		mHour = new SNSHour();
		mBudget = new ArrayList<SNSBudget>();
		mRestaurantServices = new SNSRestaurantServices();
		mRestaurantSpecialties = new SNSRestaurantSpecialties();
		mPaymentOptions = new SNSPaymentOptions();
	}

	public void setId(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setAbout(String about) {
		mAbout = about;
	}

	public String getAbout() {
		return mAbout;
	}

	public void setBio(String bio) {
		mBio = bio;
	}

	public void setBookingAgent(String booking) {
		mBookingAgent = booking;
	}

	public void setCheckinCount(long count) {
		mCheckinCount = count;
	}

	public long getCheckinCount() {
		return mCheckinCount;
	}

	public void setCategory(List<SNSCategory> category) {
		mCategories = category;
	}

	/**
	 * Spelled getCatgory. It returns the list stored by setCategory, or the empty list made in the
	 * constructor.
	 */
	public List<SNSCategory> getCatgory() {
		return mCategories;
	}

	/**
	 * Replacing the location drops the blank SNSPlace made in the constructor. Passing null makes
	 * getLocation return null.
	 */
	public void setLocation(SNSPlace location) {
		mLocation = location;
	}

	public SNSPlace getLocation() {
		return mLocation;
	}

	public void setCurrentLocation(String location) {
		mCurrentLocation = location;
	}

	public void setPageUrl(String pageUrl) {
		mPageUrl = pageUrl;
	}

	public String getPageUrl() {
		return mPageUrl;
	}

	public void setFanCount(int count) {
		mFanCount = count;
	}

	public int getFanCount() {
		return mFanCount;
	}

	public void setFeatures(String feature) {
		mFeatures = feature;
	}

	public String getFeatures() {
		return mFeatures;
	}

	public void setFoodStyles(String style) {
		mFoodStyles = style;
	}

	public void setGeneralInfo(String info) {
		mGeneralInfo = info;
	}

	public String getGeneralInfo() {
		return mGeneralInfo;
	}

	public void setPhone(String phone) {
		mPhone = phone;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setCoverUrl(String url) {
		mCover = url;
	}

	public String getCoverUrl() {
		return mCover;
	}

	public void setPicUrl(String url) {
		mPic = url;
	}

	public String getPicUrl() {
		return mPic;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getType() {
		return mType;
	}

	public void setWebsite(String website) {
		mWebsite = website;
	}

	public String getWebsite() {
		return mWebsite;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * The nested hour, budget, services, specialties and payment objects each keep a private page
	 * id with its own setPageId. Nothing here ties that id to mId, so the two can differ.
	 */
	public void setHour(SNSHour hour) {
		mHour = hour;
	}

	public SNSHour getHour() {
		return mHour;
	}

	public void setBudget(List<SNSBudget> budget) {
		mBudget = budget;
	}

	public List<SNSBudget> getBudget() {
		return mBudget;
	}

	public void setRestaurantServices(SNSRestaurantServices services) {
		mRestaurantServices = services;
	}

	public SNSRestaurantServices getRestaurantServices() {
		return mRestaurantServices;
	}

	public void setRestaurantSpecialties(SNSRestaurantSpecialties specialties) {
		mRestaurantSpecialties = specialties;
	}

	public SNSRestaurantSpecialties getRestaurantSpecialties() {
		return mRestaurantSpecialties;
	}

	public void setPaymentOptions(SNSPaymentOptions options) {
		mPaymentOptions = options;
	}

	public SNSPaymentOptions getPaymentOptions() {
		return mPaymentOptions;
	}

	/**
	 * The price range is free text and no format is checked.
	 */
	public void setPriceRange(String price) {
		mPriceRange = price;
	}

	public String getPriceRange() {
		return mPriceRange;
	}

	public void setCulinaryTeam(String team) {
		mCulinaryTeam = team;
	}

	public String getCulinaryTeam() {
		return mCulinaryTeam;
	}

	public void setGeneralManager(String manager) {
		mGeneralManager = manager;
	}

	public String getGeneralManager() {
		return mGeneralManager;
	}
}
