/*
 * Carries the paging window for a query: a begin and end time, begin and end ids, and a limit,
 * offset and quantity, set through overridable setters and carried across processes as a
 * Parcelable. writeToParcel emits two longs, two strings and three ints, and the private
 * readFromParcel consumes them in that exact order. Subclasses pin the fields they ignore by
 * overriding setters.
 */
package com.teltario.socialnetwork.parameter;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseTimeLimitation implements Parcelable {

	private long mBeginTime;
	private long mEndTime;
	private String mBeginId;
	private String mEndId;
	private int mLimit;
	private int mOffset;
	private int mQuantity;

	/**
	 * Leaves every number at 0 and both ids null.
	 */
	public BaseTimeLimitation() {
	};

	public BaseTimeLimitation(Parcel in) {
		readFromParcel(in);
	};

	/**
	 * Assigns fields directly rather than through the setters, so subclass placeholders are not
	 * applied to values read from a parcel; being private, it cannot be overridden.
	 */
	private void readFromParcel(Parcel in) {
		mBeginTime = in.readLong();
		mEndTime = in.readLong();
		mBeginId = in.readString();
		mEndId = in.readString();
		mLimit = in.readInt();
		mOffset = in.readInt();
		mQuantity = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mBeginTime);
		dest.writeLong(mEndTime);
		// Null ids are allowed, and Parcel.readString gives them back as null.
		dest.writeString(mBeginId);
		dest.writeString(mEndId);
		dest.writeInt(mLimit);
		dest.writeInt(mOffset);
		dest.writeInt(mQuantity);
	}

	public static final Parcelable.Creator<BaseTimeLimitation> CREATOR = new Parcelable.Creator<BaseTimeLimitation>() {
		public BaseTimeLimitation createFromParcel(Parcel in) {
			return new BaseTimeLimitation(in);
		}

		public BaseTimeLimitation[] newArray(int size) {
			return new BaseTimeLimitation[size];
		}
	};

	public void setBeginTime(long beginTime) {
		mBeginTime = beginTime;
	}

	public void setEndTime(long endTime) {
		mEndTime = endTime;
	}

	public void setBeginId(String beginId) {
		mBeginId = beginId;
	}

	public void setEndId(String endId) {
		mEndId = endId;
	}

	public void setLimit(int limit) {
		mLimit = limit;
	}

	public void setOffset(int offset) {
		mOffset = offset;
	}

	public void setQuantity(int quantity) {
		mQuantity = quantity;
	}

    public long getEndTime() {
        return mEndTime;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public int getLimit() {
        return mLimit;
    }

    public long getBeginTime() {
        return mBeginTime;
    }
}
