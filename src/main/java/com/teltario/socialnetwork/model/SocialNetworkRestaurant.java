/*
 * Extends the page model with restaurant fields: three int-coded attributes, plus text for the
 * culinary team, manager, price range and food styles. Parcelling passes straight through to the
 * page and base object.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SocialNetworkRestaurant extends SocialNetworkPage {
	
	/**
	 * The three int attributes start at 0 and are stored exactly as the setters receive them.
	 */
	private int mSpecialties;
	private int mServices;
	private int mPaymentOptions;
	
	/**
	 * Goes through the page's class-type constructor, so mOpeningHours stays null here, and sets
	 * source to 1 over the base default of 0.
	 */
	public SocialNetworkRestaurant(){
		super(SocialNetworkRestaurant.class.getSimpleName());
		mSource = 1;
		mSpecialties = 0;
		mServices = 0;
		mPaymentOptions = 0;
	}
	
	/**
	 * The implicit page no-argument constructor runs first, allocating the 7 by 2 opening-hours
	 * array and labelling the type "SocialNetworkPage"; readFromParcel then overwrites the label
	 * with the parcelled class type.
	 */
	public SocialNetworkRestaurant(Parcel source) {
		readFromParcel(source);
	}
	
	public static final Parcelable.Creator<SocialNetworkRestaurant> CREATOR = new Parcelable.Creator<SocialNetworkRestaurant>() {

		@Override
		public SocialNetworkRestaurant[] newArray(int size) {
			return new SocialNetworkRestaurant[size];
		}

		@Override
		public SocialNetworkRestaurant createFromParcel(Parcel source) {
			return new SocialNetworkRestaurant(source);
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

    protected String mCulinaryTeam;
    protected String mGeneralManager;
    protected String mPriceRange;

    public void setServices(int services) {
        mServices = services;
    }

    public void setSpecialties(int specialties) {
        mSpecialties = specialties;
    }

    public void setPaymentOptions(int paymentOptions) {
        mPaymentOptions = paymentOptions;
    }

    public void setCulinaryTeam(String culinaryTeam) {
        mCulinaryTeam = culinaryTeam;
    }

    public void setGeneralManager(String generalManager) {
        mGeneralManager = generalManager;
    }

    public void setPriceRange(String priceRange) {
        mPriceRange = priceRange;
    }

    public int getSpecialties() {
        return mSpecialties;
    }

    public int getServices() {
        return mServices;
    }

    public int getPaymentOptions() {
        return mPaymentOptions;
    }

    public String getCulinaryTeam() {
        return mCulinaryTeam;
    }

    public String getGeneralManager() {
        return mGeneralManager;
    }

    public String getPriceRange() {
        return mPriceRange;
    }

    protected String mFoodStyles;

    public String getFoodStyles() {
        return mFoodStyles;
    }
}
