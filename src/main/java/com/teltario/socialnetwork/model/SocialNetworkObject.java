/*
 * Base for the social network model objects: holds a source number, a unique id, a class-type
 * label and an account name, and writes them to an Android Parcel as int, string, string, string.
 * Subclasses call writeToParcel and readFromParcel first and then append their own fields, so this
 * four-field prefix must stay in the same order in both methods.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SocialNetworkObject implements Parcelable {

	protected String mUniqueId = "NONE";
	protected int mSource;
	/**
	 * getClass() is resolved at run time, so a subclass instance gets the subclass's simple name
	 * unless a constructor overrides it.
	 */
	protected String mClassType = getClass().getSimpleName();
	protected String mAccountName = "NONE";

	public SocialNetworkObject() {
		mSource = 0;
		mUniqueId = "NONE";
	}

	/**
	 * Field initializers run before readFromParcel replaces them, and a subclass override of
	 * readFromParcel is the one that runs here.
	 */
	public SocialNetworkObject(Parcel in) {
		readFromParcel(in);
	}

	public SocialNetworkObject(String classType) {
		mClassType = classType;
	}

	public static final Creator<SocialNetworkObject> CREATOR = new Creator<SocialNetworkObject>() {

		public SocialNetworkObject[] newArray(int size) {
			return new SocialNetworkObject[size];
		}

		public SocialNetworkObject createFromParcel(Parcel in) {
			return new SocialNetworkObject(in);
		}
	};

	public void readFromParcel(Parcel in) {
		mSource = in.readInt();
		mUniqueId = in.readString();
		mClassType = in.readString();
		mAccountName = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mSource);
		dest.writeString(mUniqueId);
		dest.writeString(mClassType);
		dest.writeString(mAccountName);
	}

    public String getAccountName() {
        return mAccountName;
    }

    public int getSource() {
        return mSource;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public void setUniqueId(String uniqueId) {
        mUniqueId = uniqueId;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public void setSource(int source) {
        mSource = source;
    }
}
