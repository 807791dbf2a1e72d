/*
 * Has only a Parcel constructor, so instances come from CREATOR. Fields keep what the parcel held,
 * and afterwards only limit and offset accept new values through the setters.
 */
package com.teltario.socialnetwork.parameter.limitation;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.parameter.BaseTimeLimitation;

public class UserListTimeLimitation extends BaseTimeLimitation {

	public UserListTimeLimitation(Parcel in) {
		super(in);
	}

	@Override
	public void setBeginTime(long beginTime) {
		// Example: setBeginTime(5000) sets the begin time to -2147483648, replacing whatever the
		// parcel supplied.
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
		super.setQuantity(Integer.MIN_VALUE);
	}

	public static final Parcelable.Creator<UserListTimeLimitation> CREATOR = new Creator<UserListTimeLimitation>() {
		@Override
		public UserListTimeLimitation createFromParcel(Parcel sourcePcl) {
			return new UserListTimeLimitation(sourcePcl);
		};

		@Override
		public UserListTimeLimitation[] newArray(int size) {
			return new UserListTimeLimitation[size];
		}
	};
}
