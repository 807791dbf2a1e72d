/*
 * Album variant that adds a privacy string, parcelled after all album fields and read back from
 * that same last position.
 */
package com.teltario.socialnetwork.model.album;

import android.os.Parcel;
import android.os.Parcelable;

public class FacebookAlbum extends SocialNetworkAlbum {
	
	protected String mPrivacy;
	
	/**
	 * The implicit album and base constructors set source to 0 first; this then sets it to 1.
	 */
	public FacebookAlbum() {
		mSource = 1;
	}

	public FacebookAlbum(Parcel source) {
		super(source);
		mPrivacy = source.readString();
	}

	public static final Parcelable.Creator<FacebookAlbum> CREATOR = new Parcelable.Creator<FacebookAlbum>() {

		@Override
		public FacebookAlbum[] newArray(int size) {
			return new FacebookAlbum[size];
		}

		@Override
		public FacebookAlbum createFromParcel(Parcel source) {
			return new FacebookAlbum(source);
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mPrivacy);
	}

}
