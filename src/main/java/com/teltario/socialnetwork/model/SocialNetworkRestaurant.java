package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SocialNetworkRestaurant extends SocialNetworkPage {
	
	private int mSpecialties;
	private int mServices;
	private int mPaymentOptions;
	
	/**
	 * Goes through the String constructor of SocialNetworkPage, so mOpeningHours stays null here.
	 */
	public SocialNetworkRestaurant(){
		super(SocialNetworkRestaurant.class.getSimpleName());
		mSource = 1;
		mSpecialties = 0;
		mServices = 0;
		mPaymentOptions = 0;
	}
	
	/**
	 * mSource and the other base fields come from the parcel here.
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

	/**
	 * Specialties, services and payment options are not parceled; a restaurant read back has all
	 * three at 0.
	 */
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

}
