/*
 * Builds a SylelinUser from one cursor row and lets it travel as a Parcel. Each column is looked
 * up by name and applied only when present, so a narrower query leaves the remaining fields at
 * their defaults. Writing and reading the Parcel are left to the superclass.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sylelin user with every field the service stores.
 */
public class DetailSylelinUser extends SylelinUser {

    public DetailSylelinUser() {
        super();
    }

    /**
     * The cursor must already be on a row. An absent column returns index -1 and is skipped, and
     * its field keeps the default value.
     */
    public DetailSylelinUser(Cursor cursor) {
        this();
        int index;
        index = cursor.getColumnIndex("source");
        if (index >= 0) {
            setSource(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("account");
        if (index >= 0) {
            setAccountName(cursor.getString(index));
        }
        index = cursor.getColumnIndex("user_id");
        if (index >= 0) {
            setId(cursor.getString(index));
        }
        index = cursor.getColumnIndex("user_name");
        if (index >= 0) {
            setName(cursor.getString(index));
        }
        index = cursor.getColumnIndex("birthday");
        if (index >= 0) {
            setBirthday(cursor.getString(index));
        }
        // us_data1 is read as an int for setAvator, which is separate from the avatar URL and path
        // read from usd_data2 and usd_data1 below.
        index = cursor.getColumnIndex("us_data1");
        if (index >= 0) {
            setAvator(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("us_data2");
        if (index >= 0) {
            setFansCount(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("us_data3");
        if (index >= 0) {
            setFriendsCount(cursor.getInt(index));
        }
        // us_data4 is read with getFloat for karma, while us_data1 to us_data3 are read as ints.
        index = cursor.getColumnIndex("us_data4");
        if (index >= 0) {
            setKarma(cursor.getFloat(index));
        }
        index = cursor.getColumnIndex("usd_data2");
        if (index >= 0) {
            setAvatorUrl(cursor.getString(index));
        }
        index = cursor.getColumnIndex("usd_data1");
        if (index >= 0) {
            setAvatorPath(cursor.getString(index));
        }
    }

    public DetailSylelinUser(Parcel in) {
        super(in);
    }

    /**
     * Writes nothing beyond the superclass, matching the plain super(in) read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<DetailSylelinUser> CREATOR = new Parcelable.Creator<DetailSylelinUser>() {
        public DetailSylelinUser[] newArray(int size) {
            return new DetailSylelinUser[size];
        }

        public DetailSylelinUser createFromParcel(Parcel in) {
            return new DetailSylelinUser(in);
        }
    };
}
