/*
 * Builds a Facebook user with extended profile fields from a database cursor row, mapping generic
 * columns to named setters. The cursor constructor runs the no-argument constructor first and then
 * applies each column it finds. A source column therefore overrides whatever the parent
 * constructors set, and absent columns keep their defaults. The parcel constructor and
 * writeToParcel only delegate, so the parcel layout is that of FacebookUser.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Facebook user with every field the service stores.
 */
public class DetailFacebookUser extends FacebookUser {

    public DetailFacebookUser() {
        super();
    }

    public DetailFacebookUser(Cursor cursor) {
        this();
        int index;
        // getColumnIndex gives -1 for an absent column, and the block is then skipped.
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
        // The generic us_dataN columns carry the profile text fields: 1 about, 2 activities, 4
        // description, 5 email, 6 interests, 7 privacy, 8 relation status, and 3 category, read
        // further down.
        index = cursor.getColumnIndex("us_data1");
        if (index >= 0) {
            setAboutMessage(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data2");
        if (index >= 0) {
            setActivities(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data4");
        if (index >= 0) {
            setDescription(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data5");
        if (index >= 0) {
            setEmail(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data6");
        if (index >= 0) {
            setInterests(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data7");
        if (index >= 0) {
            setPrivacy(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data8");
        if (index >= 0) {
            setRelationStatus(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data3");
        if (index >= 0) {
            setCategory(cursor.getString(index));
        }
        index = cursor.getColumnIndex("us_data10");
        if (index >= 0) {
            // Counts are read as ints: the fans count from us_data10 and the members count from
            // us_data11.
            setFansCount(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("us_data11");
        if (index >= 0) {
            setMembersCount(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("usd_data2");
        if (index >= 0) {
            // usd_data2 holds the avatar URL and usd_data1 the avatar path, the reverse of their
            // number order.
            setAvatorUrl(cursor.getString(index));
        }
        index = cursor.getColumnIndex("usd_data1");
        if (index >= 0) {
            setAvatorPath(cursor.getString(index));
        }
    }

    public DetailFacebookUser(Parcel in) {
        // Adds no fields of its own, so it reads exactly what FacebookUser writes.
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<DetailFacebookUser> CREATOR = new Parcelable.Creator<DetailFacebookUser>() {
        public DetailFacebookUser[] newArray(int size) {
            return new DetailFacebookUser[size];
        }

        public DetailFacebookUser createFromParcel(Parcel in) {
            return new DetailFacebookUser(in);
        }
    };
}
