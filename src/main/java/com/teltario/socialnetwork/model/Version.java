/*
 * Carries a numeric code and a display name for the framework or the service across processes as a
 * Parcelable, rebuilt on the receiving side through CREATOR.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Version of the client framework or the service, exchanged in the bind handshake.
 */
public class Version implements Parcelable {

    private int mCode;
    private String mName;

    public Version(int code, String name) {
        mCode = code;
        mName = name;
    }

    /**
     * Reads the int code first and then the name, the same order writeToParcel writes them;
     * swapping either side would misread every later value in the Parcel.
     */
    protected Version(Parcel in) {
        mCode = in.readInt();
        mName = in.readString();
    }

    public int getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCode);
        dest.writeString(mName);
    }

    public static final Creator<Version> CREATOR = new Creator<Version>() {
        public Version createFromParcel(Parcel in) {
            return new Version(in);
        }

        public Version[] newArray(int size) {
            return new Version[size];
        }
    };
}
