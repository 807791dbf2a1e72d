/*
 * Builds a RenrenUser from one cursor row and lets it travel as a Parcel. Each column is looked up
 * by name and copied only when the query selected it, so missing fields keep their defaults.
 * Parceling adds nothing to what the superclass writes and reads.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Renren user with every field the service stores.
 */
public class DetailRenrenUser extends RenrenUser {

    public DetailRenrenUser() {
        super();
    }

    /**
     * The caller must have moved the cursor to a row. Columns can be read in any order because
     * each one is found by name, and an absent column (index -1) is skipped.
     */
    public DetailRenrenUser(Cursor cursor) {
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
        // Here us_data2 is educations and us_data1 is employment, so the column numbers do not
        // follow setter order. us_data3 and us_data4 are group and interests.
        index = cursor.getColumnIndex("us_data2");
        if (index >= 0) {
            setEducations(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data1");
        if (index >= 0) {
            setEmployment(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data3");
        if (index >= 0) {
            setGroup(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data4");
        if (index >= 0) {
            setInterests(cursor.getString(index));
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

    public DetailRenrenUser(Parcel in) {
        super(in);
    }

    /**
     * No extra fields are written, which keeps the Parcel constructor's plain super(in) matching
     * this write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<DetailRenrenUser> CREATOR = new Parcelable.Creator<DetailRenrenUser>() {
        public DetailRenrenUser[] newArray(int size) {
            return new DetailRenrenUser[size];
        }

        public DetailRenrenUser createFromParcel(Parcel in) {
            return new DetailRenrenUser(in);
        }
    };
}
