/*
 * Links a user to a coordinate on a photo and parcels the pair after the base fields.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.constants.Coordinate;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

public class SocialNetworkPhotoTag extends SocialNetworkObject {

	protected Coordinate mCoordinate;
	protected SocialNetworkUser mTaggedUser;
	protected String mPhotoId;

	/**
	 * Leaves the base defaults in place: source 0, unique id "NONE", and class type
	 * "SocialNetworkPhotoTag" from the base initializer.
	 */
	public SocialNetworkPhotoTag() {

	}

	/**
	 * super(source) consumes the base prefix first, so the coordinate and then the user are read
	 * next, in the order writeToParcel puts them.
	 */
	public SocialNetworkPhotoTag(Parcel source) {
		super(source);
		mCoordinate = source.readParcelable(getClass().getClassLoader());
		mTaggedUser = source.readParcelable(getClass().getClassLoader());
	}

	public static final Parcelable.Creator<SocialNetworkPhotoTag> CREATOR = new Parcelable.Creator<SocialNetworkPhotoTag>() {

		@Override
		public SocialNetworkPhotoTag[] newArray(int size) {
			return new SocialNetworkPhotoTag[size];
		}

		@Override
		public SocialNetworkPhotoTag createFromParcel(Parcel source) {
			return new SocialNetworkPhotoTag(source);
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(mCoordinate, 0);
		dest.writeParcelable(mTaggedUser, 0);
	}

    public SocialNetworkUser getTaggedUser() {
        return mTaggedUser;
    }
}
