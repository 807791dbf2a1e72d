/*
 * Models a social network user as an Android Parcelable. The setters fill protected fields, and
 * writeToParcel flattens them after the base object's own fields. The Parcel constructor and
 * CREATOR rebuild a user by reading those values back in the same sequence. TencentUser and
 * TwitterUser inherit these fields and each declares its own CREATOR, so unparcelling through them
 * yields the subclass type.
 */
package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkObject;

/**
 * Base class for social network users.
 * {@link SocialNetworkUser} is {@link Parcelable}.
 * 
 * It is inherited by other classes, such as {@link TwitterUser} and
 * {@link TencentUser}.
 * 
 */
public class SocialNetworkUser extends SocialNetworkObject {

	/**
	 * Always builds the base type, so a subclass instance must be read through the subclass's own
	 * CREATOR to keep its class.
	 */
	public static final Parcelable.Creator<SocialNetworkUser> CREATOR = new Parcelable.Creator<SocialNetworkUser>() {
		@Override
		public SocialNetworkUser[] newArray(int size) {
			return new SocialNetworkUser[size];
		}

		@Override
		public SocialNetworkUser createFromParcel(Parcel in) {
			return new SocialNetworkUser(in);
		}
	};

	protected String mId;
	/**
	 * Starts at NONE rather than null, so a user whose gender is never set is written as "NONE",
	 * not as UNKNOWN.
	 */
	protected Gender mGender = Gender.NONE;
	/**
	 * Null by default, but writeToParcel turns null into UNKNOWN, so after a round trip this reads
	 * UNKNOWN rather than null.
	 */
	protected Relation mRelation;
	protected String mAvatorUrl;
	protected String mAvatorPath;
	protected String mName;
	protected SocialNetworkLocation mCurrentLocation;
	protected String mBirthday;

	public SocialNetworkUser() {
		this(SocialNetworkUser.class.getSimpleName());
	}

	/**
	 * className is handed straight to the base object; the no-argument constructor passes the
	 * simple name "SocialNetworkUser".
	 */
	public SocialNetworkUser(String className) {
		super(className);
	}

	public SocialNetworkUser(Parcel in) {
		// Every read here must match the order writeToParcel used, or each later field picks up
		// its neighbour's value.
		readFromParcel(in);
	}

	// Null strings are parcelled as "NONE" and restored to null here.
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		String gender = in.readString();
		if (gender == "NONE") {
			gender = Gender.UNKNOWN.name();
		}
		// valueOf throws IllegalArgumentException when the text matches no constant name, so the
		// text must come from a writeToParcel that used the same enum.
		mGender = Gender.valueOf(gender);
		String relation = in.readString();
		if (relation == "NONE") {
			relation = Relation.UNKNOWN.name();
		}
		mRelation = Relation.valueOf(relation);
		mAvatorUrl = in.readString();
		// Calling equals on the literal also copes with a null read, and an avatar URL that was
		// literally "NONE" comes back as null.
		if ("NONE".equals(mAvatorUrl)) {
			mAvatorUrl = null;
		}
		mAvatorPath = in.readString();
		if ("NONE".equals(mAvatorPath)) {
			mAvatorPath = null;
		}
		mBirthday = in.readString();
		if ("NONE".equals(mBirthday)) {
			mBirthday = null;
		}
		mName = in.readString();
		if ("NONE".equals(mName)) {
			mName = null;
		}
		// The runtime class's class loader resolves the location's Parcelable class, and a null
		// location written by writeParcelable reads back as null.
		mCurrentLocation = (SocialNetworkLocation) in.readParcelable(getClass()
				.getClassLoader());
		readIdFromParcel(in);
	}

	private void readIdFromParcel(Parcel in) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order is base fields, gender, relation, avatar URL, avatar path, birthday, name,
	 * location. A null string is written as "NONE" and a null enum as UNKNOWN.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Enum names are stored as text so that readFromParcel can restore them with valueOf.
		dest.writeString(mGender == null ? Gender.UNKNOWN.name() : mGender.name());

		dest.writeString(mRelation == null ? Relation.UNKNOWN.name() : mRelation.name());

		dest.writeString(mAvatorUrl == null ? "NONE" : mAvatorUrl);

		dest.writeString(mAvatorPath == null ? "NONE" : mAvatorPath);

		dest.writeString(mBirthday == null ? "NONE" : mBirthday);

		dest.writeString(mName == null ? "NONE" : mName);

		dest.writeParcelable(mCurrentLocation, 0);
	}

	public enum Gender {
		FEMALE, MALE, NONE, UNKNOWN;
	}

	public void setAvatorPath(String path) {
		mAvatorPath = path;
	}

	public void setBirthday(String birthday) {
		mBirthday = birthday;
	}

	public void setRelation(Relation relation) {
		mRelation = relation;
	}

	public void setGender(Gender gender) {
		mGender = gender;
	}

	public void setAvatorUrl(String avatorUrl) {
		mAvatorUrl = avatorUrl;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setCurrentLocation(SocialNetworkLocation location) {
		mCurrentLocation = location;
	}

	public enum Relation {
		ME, STRANGER, FRIEND, UNKNOWN, GROUP, PAGE, FOLLOW, FANS;
	}

    public String getId() {
        return mId;
    }

    public SocialNetworkLocation getCurrentLocation() {
        return mCurrentLocation;
    }

    public String getName() {
        return mName;
    }

    public Relation getRelation() {
        return mRelation;
    }

    public Gender getGender() {
        return mGender;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public String getAvatorUrl() {
        return mAvatorUrl;
    }

    public String getAvatorPath() {
        return mAvatorPath;
    }

    /**
     * True when the other object names the same avator url (both may have none).
     */
    public boolean hasSameAvatorUrl(SocialNetworkUser other) {
        if (other == null) {
            return false;
        }
        // Example: both URLs null gives true, this null with other "a" gives false, and two
        // distinct but equal "a" strings give true because equals compares content.
        return mAvatorUrl == null ? other.mAvatorUrl == null : mAvatorUrl.equals(other.mAvatorUrl);
    }
}
