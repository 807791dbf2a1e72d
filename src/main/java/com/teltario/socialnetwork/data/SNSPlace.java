/*
 * Holds a place's name, id, category, address parts, coordinates and check-in count in
 * package-private fields, with setters and getters.
 */
package com.teltario.socialnetwork.data;

public class SNSPlace {
	/**
	 * The name starts empty rather than null.
	 */
	String mPlaceName = "";
	String mPlaceId;
	String mCategory;
	String mStreet;
	String mCity;
	String mZip;
	String mCountry;
	/**
	 * The boxed Doubles default to 0.0, so an unset position reads as 0,0. If setLat or setLong is
	 * given null, the getter returns null, and unboxing that into a double throws
	 * NullPointerException.
	 */
	Double mLatitude = 0.0;
	Double mLongitude = 0.0;
	int mCheckinCount = 0;

	public void setName(String name) {
		mPlaceName = name;
	}

	public void setPlaceId(String id) {
		mPlaceId = id;
	}

	public void setCategory(String category) {
		mCategory = category;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	public void setLat(Double lat) {
		mLatitude = lat;
	}

	public void setLong(Double lng) {
		mLongitude = lng;
	}

	public void setStreet(String street) {
		mStreet = street;
	}

	public void setZip(String zip) {
		mZip = zip;
	}

	public String getName() {
		return mPlaceName;
	}

	public String getPlaceId() {
		return mPlaceId;
	}

	public String getCategory() {
		return mCategory;
	}

	public String getCity() {
		return mCity;
	}

	public String getCountry() {
		return mCountry;
	}

	public Double getLat() {
		return mLatitude;
	}

	public Double getLong() {
		return mLongitude;
	}

	public String getStreet() {
		return mStreet;
	}

	public String getZip() {
		return mZip;
	}

	public int getCheckinCount() {
		return mCheckinCount;
	}
}
