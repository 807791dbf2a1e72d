/*
 * Holds one source id and its integer result code, and moves both through a Parcel as two ints,
 * source first.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One source's result code inside an {@link UpdateResponse}.
 */
public class ResponseBoolean implements Parcelable {

    private int mSource;
    private int mResultCode;

    public ResponseBoolean(int source, int resultCode) {
        mSource = source;
        mResultCode = resultCode;
    }

    /**
     * Must read in the order writeToParcel writes, source then result code; swapping either side
     * would silently exchange the two values, since both are ints.
     */
    protected ResponseBoolean(Parcel in) {
        mSource = in.readInt();
        mResultCode = in.readInt();
    }

    public int getSource() {
        return mSource;
    }

    public int getResultCode() {
        return mResultCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSource);
        dest.writeInt(mResultCode);
    }

    /**
     * UpdateResponse's readTypedList uses this creator to rebuild each element; newArray only
     * allocates an empty array.
     */
    public static final Creator<ResponseBoolean> CREATOR = new Creator<ResponseBoolean>() {
        public ResponseBoolean createFromParcel(Parcel in) {
            return new ResponseBoolean(in);
        }

        public ResponseBoolean[] newArray(int size) {
            return new ResponseBoolean[size];
        }
    };
}
