/*
 * Restricts a query to a limit and offset. The constructor stores those two values, then calls the
 * other five setters, which ignore their arguments and store Integer.MIN_VALUE or "NO_USE"
 * instead.
 */
package com.teltario.socialnetwork.parameter.limitation;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.parameter.BaseTimeLimitation;

public class CommentTimeLimitation extends BaseTimeLimitation {

	public CommentTimeLimitation(Parcel in) {
		super(in);
	}

	public CommentTimeLimitation(int limit, int offset) {
		setLimit(limit);
		setOffset(offset);

		// These calls are what put the placeholders in place, since without them the fields keep 0
		// and null; the argument passed does not matter.
		setBeginTime(Integer.MIN_VALUE);
		setEndTime(Integer.MIN_VALUE);
		setBeginId("NO_USE");
		setEndId("NO_USE");
		setQuantity(Integer.MIN_VALUE);
	}

	@Override
	public void setBeginTime(long beginTime) {
		// Example: setBeginTime(1000) stores -2147483648, which is the int minimum widened to
		// long, not Long.MIN_VALUE.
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

	public static final Parcelable.Creator<CommentTimeLimitation> CREATOR = new Creator<CommentTimeLimitation>() {
		@Override
		public CommentTimeLimitation createFromParcel(Parcel sourcePcl) {
			return new CommentTimeLimitation(sourcePcl);
		};

		@Override
		public CommentTimeLimitation[] newArray(int size) {
			return new CommentTimeLimitation[size];
		}
	};
}
