/*
 * Describes a place with coordinates, address parts, category and check-in count, and moves it
 * through a Parcel. Null or empty strings are written as the sentinel "NONE", which readFromParcel
 * converts back to null. The Parcel constructor delegates to readFromParcel. That method reads the
 * superclass data first, and the restored class-type name decides whether a trailing id string is
 * read. writeToParcel never writes mId itself.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class SocialNetworkLocation extends SocialNetworkObject {

    protected String mCategory;
    protected String mCity;
    protected String mCountry;
    protected String mName;
    protected String mStreet;
    protected String mZipCode;
    protected double mLatitude;
    protected double mLongitude;
    protected String mId;
    protected int mCheckinCount;
    
    public SocialNetworkLocation(String classType) {
        super(classType);
    }

    /**
     * Passes this class's simple name, the form that readFromParcel compares with
     * DetailSocialNetworkLocation.
     */
    public SocialNetworkLocation() {
        super(SocialNetworkLocation.class.getSimpleName());
    }

    /**
     * Skips super(in) and rebuilds everything through readFromParcel.
     */
    public SocialNetworkLocation(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Coordinates come before the six strings, in the same order writeToParcel uses. A
        // mismatch would shift every later value.
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mCategory = in.readString();
        // The sentinel read back becomes null; strings produced by writeToParcel are never null,
        // so equals is safe to call here.
        if (mCategory.equals("NONE")) {
            mCategory = null;
        }
        mCity = in.readString();
        if (mCity.equals("NONE")) {
            mCity = null;
        }
        mCountry = in.readString();
        if (mCountry.equals("NONE")) {
            mCountry = null;
        }
        mName = in.readString();
        if (mName.equals("NONE")) {
            mName = null;
        }
        mStreet = in.readString();
        if (mStreet.equals("NONE")) {
            mStreet = null;
        }
        mZipCode = in.readString();
        if (mZipCode.equals("NONE")) {
            mZipCode = null;
        }
        // The check-in count is the last field this class writes, so only the optional id may
        // follow it.
        mCheckinCount = in.readInt();
        // For the DetailSocialNetworkLocation class type, a trailing id string is read. The writer
        // for that type must append the id after the check-in count.
        if (mClassType.equals(DetailSocialNetworkLocation.class.getSimpleName())) {
            mId = in.readString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Coordinates are written as raw doubles and stay 0.0 if never set.
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        // Null or empty strings are written as "NONE" and read back as null, so an empty string
        // returns as null.
        dest.writeString(TextUtils.isEmpty(mCategory) ? "NONE" : mCategory);
        dest.writeString(TextUtils.isEmpty(mCity) ? "NONE" : mCity);
        dest.writeString(TextUtils.isEmpty(mCountry) ? "NONE" : mCountry);
        dest.writeString(TextUtils.isEmpty(mName) ? "NONE" : mName);
        dest.writeString(TextUtils.isEmpty(mStreet) ? "NONE" : mStreet);
        dest.writeString(TextUtils.isEmpty(mZipCode) ? "NONE" : mZipCode);
        // Written after the strings and read back in that same position.
        dest.writeInt(mCheckinCount);
    }
    
    public static final Parcelable.Creator<SocialNetworkLocation> CREATOR
            = new Parcelable.Creator<SocialNetworkLocation>() {

        public SocialNetworkLocation createFromParcel(Parcel in) {
            return new SocialNetworkLocation(in);
        }

        public SocialNetworkLocation[] newArray(int size) {
            return new SocialNetworkLocation[size];
        }
    };

    public void setId(String id) {
        mId = id;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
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

    public void setName(String name) {
        mName = name;
    }

    public void setStreet(String street) {
        mStreet = street;
    }

    public void setZipCode(String zipCode) {
        mZipCode = zipCode;
    }

    public void setCheckinCount(int checkinCount) {
        mCheckinCount = checkinCount;
    }

    public String getId() {
        return mId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getName() {
        return mName;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getZipCode() {
        return mZipCode;
    }

    public String getCity() {
        return mCity;
    }

    public String getStreet() {
        return mStreet;
    }
}
