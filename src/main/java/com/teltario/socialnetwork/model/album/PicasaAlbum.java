package com.teltario.socialnetwork.model.album;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Adds no fields, so its parcel layout is exactly that of SocialNetworkAlbum; only the mSource of
 * 128 set here differs.
 */
public class PicasaAlbum extends SocialNetworkAlbum {

	public PicasaAlbum() {
		mSource = 128;
	}

	public PicasaAlbum(Parcel source) {
		super(source);
	}

	public static final Parcelable.Creator<PicasaAlbum> CREATOR = new Parcelable.Creator<PicasaAlbum>() {

		@Override
		public PicasaAlbum[] newArray(int size) {
			return new PicasaAlbum[size];
		}

		@Override
		public PicasaAlbum createFromParcel(Parcel source) {
			return new PicasaAlbum(source);
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	/**
	 * Type of album:
	 * <ul>
	 * <li>UNKNOWN: Unknown type</li>
	 * <li>NORMAL: Normal album</li>
	 * <li>BUZZ: Google Buzz photo album</li>
	 * <li>INSTANT_UPLOAD: Instant upload photo album</li>
	 * <li>PROFILE_PHOTOS: Profile photos album</li>
	 * </ul>
	 */
	public enum PicasaAlbumType {
		UNKNOWN, NORMAL, BUZZ, INSTANT_UPLOAD, PROFILE_PHOTOS
	}
}
