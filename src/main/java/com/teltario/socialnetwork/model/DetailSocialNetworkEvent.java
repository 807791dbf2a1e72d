/*
 * Extends SocialNetworkEvent with a constructor that fills fields from one database Cursor row,
 * and with Parcel support that defers wholly to the superclass. Each column is looked up by name
 * and applied only if present, so a partial projection leaves the other fields at their defaults.
 * writeToParcel writes nothing of its own, so mAuthor, set through setAuthor, is not carried
 * through a Parcel.
 */
package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * event with every field the service stores.
 */
public class DetailSocialNetworkEvent extends SocialNetworkEvent {

    public DetailSocialNetworkEvent() {
        super();
    }

    /**
     * getColumnIndex returns -1 for a column that is absent, so each field is guarded by index >=
     * 0. The cursor must already sit on a row, and this constructor neither moves nor closes it.
     */
    public DetailSocialNetworkEvent(Cursor cursor) {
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
        index = cursor.getColumnIndex("event_id");
        if (index >= 0) {
            setId(cursor.getString(index));
        }
        index = cursor.getColumnIndex("event_name");
        if (index >= 0) {
            setName(cursor.getString(index));
        }
        index = cursor.getColumnIndex("start_time");
        if (index >= 0) {
            // start_time and end_time are read as longs in whatever unit the table stores; a NULL
            // column reads as 0.
            setStartTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("end_time");
        if (index >= 0) {
            setEndTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("location_name");
        if (index >= 0) {
            // The location column is read as a plain string name, not as a location object.
            setLocation(cursor.getString(index));
        }
    }

    /**
     * Reads only what the superclass writes, so it must stay paired with writeToParcel below.
     */
    public DetailSocialNetworkEvent(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<DetailSocialNetworkEvent> CREATOR = new Parcelable.Creator<DetailSocialNetworkEvent>() {
        public DetailSocialNetworkEvent[] newArray(int size) {
            return new DetailSocialNetworkEvent[size];
        }

        public DetailSocialNetworkEvent createFromParcel(Parcel in) {
            return new DetailSocialNetworkEvent(in);
        }
    };

    protected SocialNetworkUser mAuthor;

    public void setAuthor(SocialNetworkUser author) {
        mAuthor = author;
    }
}
