/*
 * Keeps only a caller's limit and offset. The other five setters discard their argument and store
 * Integer.MIN_VALUE or "NO_USE", and the two-int constructor calls each of them once so those
 * placeholders are set from the start.
 */
package com.teltario.socialnetwork.parameter.limitation;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.parameter.BaseTimeLimitation;

public class PhotoTimeLimitation extends BaseTimeLimitation {

	/**
	 * Values read from the parcel are kept as written, placeholders or not, because reading
	 * bypasses the overridden setters.
	 */
	public PhotoTimeLimitation(Parcel in) {
		super(in);
	}

	public PhotoTimeLimitation(int limit, int offset) {
		setLimit(limit);
		setOffset(offset);

		setBeginTime(Integer.MIN_VALUE);
		setEndTime(Integer.MIN_VALUE);
		setBeginId("NO_USE");
		setEndId("NO_USE");
		setQuantity(Integer.MIN_VALUE);
	}

	@Override
	public void setBeginTime(long beginTime) {
		super.setBeginTime(Integer.MIN_VALUE);
	}

	@Override
	public void setEndTime(long endTime) {
		super.setEndTime(Integer.MIN_VALUE);
	}

	@Override
	public void setBeginId(String beginId) {
		super.setBeginId("NO_USE");
	}

	@Override
	public void setEndId(String endId) {
		super.setEndId("NO_USE");
	}

	@Override
	public void setQuantity(int quantity) {
		// A requested quantity of, say, 20 is replaced by -2147483648.
		super.setQuantity(Integer.MIN_VALUE);
	}

	public static final Parcelable.Creator<PhotoTimeLimitation> CREATOR = new Creator<PhotoTimeLimitation>() {
		@Override
		public PhotoTimeLimitation createFromParcel(Parcel sourcePcl) {
			return new PhotoTimeLimitation(sourcePcl);
		}

		@Override
		public PhotoTimeLimitation[] newArray(int size) {
			return new PhotoTimeLimitation[size];
		}
	};
}
