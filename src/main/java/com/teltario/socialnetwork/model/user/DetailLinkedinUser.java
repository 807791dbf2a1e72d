/*
 * Builds a LinkedinUser from one row of a database cursor and lets it pass between processes as a
 * Parcel. The cursor constructor looks up each column by name and calls the matching setter only
 * when that column is present. A query that selects fewer columns therefore still works, and the
 * missing fields stay as the no-argument constructor left them. Writing and reading the Parcel are
 * both handed straight to the superclass.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Linkedin user with every field the service stores.
 */
public class DetailLinkedinUser extends LinkedinUser {

    public DetailLinkedinUser() {
        super();
    }

    /**
     * Reads the row the cursor is on now, so the caller must move the cursor to a row first.
     * getColumnIndex returns -1 for an absent column, and each index >= 0 check skips it. The
     * generic us_data columns hold different fields for each user type.
     */
    public DetailLinkedinUser(Cursor cursor) {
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
        index = cursor.getColumnIndex("us_data1");
        if (index >= 0) {
            setEducations(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data2");
        if (index >= 0) {
            setHeadline(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data3");
        if (index >= 0) {
            setIndustry(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data4");
        if (index >= 0) {
            setInterests(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data5");
        if (index >= 0) {
            setSkills(cursor.getString(index));
        }
        // Note the order here: us_data7 feeds the friends count and us_data6 the members count,
        // not the other way round.
        index = cursor.getColumnIndex("us_data7");
        if (index >= 0) {
            setFriendsCount(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("us_data6");
        if (index >= 0) {
            setMembersCount(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("us_data8");
        if (index >= 0) {
            setDescription(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data9");
        if (index >= 0) {
            setFollowersCount(cursor.getInt(index));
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

    public DetailLinkedinUser(Parcel in) {
        super(in);
    }

    /**
     * Writes no fields of its own, which keeps the plain super(in) in the Parcel constructor in
     * step with this write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<DetailLinkedinUser> CREATOR = new Parcelable.Creator<DetailLinkedinUser>() {
        public DetailLinkedinUser[] newArray(int size) {
            return new DetailLinkedinUser[size];
        }

        public DetailLinkedinUser createFromParcel(Parcel in) {
            return new DetailLinkedinUser(in);
        }
    };
}
