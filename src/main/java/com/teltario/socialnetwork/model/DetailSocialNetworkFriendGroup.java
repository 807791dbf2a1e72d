/*
 * Extends SocialNetworkFriendGroup with a constructor that fills fields from one database Cursor
 * row, and with Parcel support that defers wholly to the superclass. Each column is applied only
 * when the cursor has it, so a missing column leaves that field unset rather than failing. mAuthor
 * is set through setAuthor but is not written by writeToParcel.
 */
package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * friendgroup with every field the service stores.
 */
public class DetailSocialNetworkFriendGroup extends SocialNetworkFriendGroup {

    public DetailSocialNetworkFriendGroup() {
        super();
    }

    /**
     * A column that is absent gives index -1 and is skipped. The cursor must already sit on a row,
     * and it is neither moved nor closed here.
     */
    public DetailSocialNetworkFriendGroup(Cursor cursor) {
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
        index = cursor.getColumnIndex("group_id");
        if (index >= 0) {
            setId(cursor.getString(index));
        }
        index = cursor.getColumnIndex("group_name");
        if (index >= 0) {
            setName(cursor.getString(index));
        }
        index = cursor.getColumnIndex("member_ids");
        if (index >= 0) {
            // member_ids is passed to setMemberIds as a single string, exactly as the column holds
            // it.
            setMemberIds(cursor.getString(index));
        }
    }

    /**
     * Reads only what the superclass writes, so it must stay paired with writeToParcel below.
     */
    public DetailSocialNetworkFriendGroup(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<DetailSocialNetworkFriendGroup> CREATOR = new Parcelable.Creator<DetailSocialNetworkFriendGroup>() {
        public DetailSocialNetworkFriendGroup[] newArray(int size) {
            return new DetailSocialNetworkFriendGroup[size];
        }

        public DetailSocialNetworkFriendGroup createFromParcel(Parcel in) {
            return new DetailSocialNetworkFriendGroup(in);
        }
    };

    protected SocialNetworkUser mAuthor;

    public void setAuthor(SocialNetworkUser author) {
        mAuthor = author;
    }
}
