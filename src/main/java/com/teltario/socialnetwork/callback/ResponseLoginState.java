/*
 * Pairs a source id and a login state with an optional account name, and moves all three through a
 * Parcel in a fixed order: source, state, then account name.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Login state of one source (and account) inside a {@link CurrentLoginResponse}.
 */
public class ResponseLoginState implements Parcelable {

    private int mSource;
    private int mState;
    private String mAccountName;

    /**
     * Leaves the account name null; writeString and readString carry a null string through a
     * Parcel, so getAccountName also returns null on the receiving side.
     */
    public ResponseLoginState(int source, int state) {
        this(source, state, null);
    }

    public ResponseLoginState(int source, int state, String accountName) {
        mSource = source;
        mState = state;
        mAccountName = accountName;
    }

    /**
     * Reads in the order writeToParcel writes: int source, int state, then the string; reading out
     * of order would misread each value.
     */
    protected ResponseLoginState(Parcel in) {
        mSource = in.readInt();
        mState = in.readInt();
        mAccountName = in.readString();
    }

    public int getSource() {
        return mSource;
    }

    public int getState() {
        return mState;
    }

    public String getAccountName() {
        return mAccountName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSource);
        dest.writeInt(mState);
        dest.writeString(mAccountName);
    }

    /**
     * Rebuilds instances from a Parcel; newArray only allocates an array of the given size with
     * null slots.
     */
    public static final Creator<ResponseLoginState> CREATOR = new Creator<ResponseLoginState>() {
        public ResponseLoginState createFromParcel(Parcel in) {
            return new ResponseLoginState(in);
        }

        public ResponseLoginState[] newArray(int size) {
            return new ResponseLoginState[size];
        }
    };
}
