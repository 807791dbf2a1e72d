package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

public class SocialNetworkPage extends SocialNetworkObject {
	
	private String[][] mOpeningHours;
	
	/**
	 * Opening hours start as 7 rows of 2 null strings; the String constructor leaves the array
	 * null.
	 */
	public SocialNetworkPage(){
		super(SocialNetworkPage.class.getSimpleName());
		int[] dimensions = {7, 2};
		mOpeningHours = (String[][])Array.newInstance(String.class, dimensions);
	}
	
	public SocialNetworkPage(String classType){
		super(classType);
	}
	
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
	
	/**
	 * Only base fields are parceled, so a page read from a parcel has null opening hours.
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
