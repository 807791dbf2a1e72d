/*
 * Builds a time-window query from the begin time, end time and quantity passed to its constructor.
 * The placeholder setters take effect only when called, so a freshly built instance still has null
 * ids and a limit and offset of 0.
 */
package com.teltario.socialnetwork.parameter.limitation;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.parameter.BaseTimeLimitation;

/**
 * Only the times and quantity keep the values given. The id, limit and offset setters store
 * placeholders.
 */
public class StreamTimeLimitation extends BaseTimeLimitation {

	public StreamTimeLimitation(Parcel in) {
		super(in);
	}

	public StreamTimeLimitation(long beginTime, long endTime, int quantity) {
		super();
		setBeginTime(beginTime);
		setEndTime(endTime);
		setQuantity(quantity);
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
	public void setLimit(int limit) {
		// Example: setLimit(50) stores -2147483648, so no argument can change the limit through
		// this class.
		super.setLimit(Integer.MIN_VALUE);
	}

	@Override
	public void setOffset(int offset) {
		super.setOffset(Integer.MIN_VALUE);
	}

	public static final Parcelable.Creator<StreamTimeLimitation> CREATOR = new Creator<StreamTimeLimitation>() {
		@Override
		public StreamTimeLimitation createFromParcel(Parcel sourcePcl) {
			return new StreamTimeLimitation(sourcePcl);
		}

		@Override
		public StreamTimeLimitation[] newArray(int size) {
			return new StreamTimeLimitation[size];
		}
	};

}
