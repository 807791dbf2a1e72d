/*
 * Extends SocialNetworkLocation with a constructor that fills fields from one database Cursor row,
 * and with Parcel support that defers wholly to the superclass. Each column is looked up by name
 * and applied only when present, so a query that selects only some columns still builds an object,
 * with the rest left at their defaults. writeToParcel writes nothing of its own, so mAuthor, set
 * through setAuthor, is not carried through a Parcel.
 */
package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * location with every field the service stores.
 */
public class DetailSocialNetworkLocation extends SocialNetworkLocation {

    public DetailSocialNetworkLocation() {
        super();
    }

    /**
     * getColumnIndex returns -1 for a column that is absent, so each field is guarded by index >=
     * 0. The cursor must already sit on a row, and this constructor neither moves nor closes it.
     */
    public DetailSocialNetworkLocation(Cursor cursor) {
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
        index = cursor.getColumnIndex("location_id");
        if (index >= 0) {
            setId(cursor.getString(index));
        }
        // latitude and longitude are read as doubles; a NULL column reads as 0.0, which cannot be
        // told apart from a real zero coordinate.
        index = cursor.getColumnIndex("latitude");
        if (index >= 0) {
            setLatitude(cursor.getDouble(index));
        }
        index = cursor.getColumnIndex("longitude");
        if (index >= 0) {
            setLongitude(cursor.getDouble(index));
        }
        index = cursor.getColumnIndex("location_category");
        if (index >= 0) {
            setCategory(cursor.getString(index));
        }
        // The name comes from the location_name column, while category, country, zip code, city
        // and street each come from a column of the same meaning.
        index = cursor.getColumnIndex("location_name");
        if (index >= 0) {
            setName(cursor.getString(index));
        }
        index = cursor.getColumnIndex("country");
        if (index >= 0) {
            setCountry(cursor.getString(index));
        }
        index = cursor.getColumnIndex("zip_code");
        if (index >= 0) {
            setZipCode(cursor.getString(index));
        }
        index = cursor.getColumnIndex("city");
        if (index >= 0) {
            setCity(cursor.getString(index));
        }
        index = cursor.getColumnIndex("street");
        if (index >= 0) {
            setStreet(cursor.getString(index));
        }
    }

    /**
     * Reads only what the superclass writes, so it must stay paired with writeToParcel below.
     */
    public DetailSocialNetworkLocation(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<DetailSocialNetworkLocation> CREATOR = new Parcelable.Creator<DetailSocialNetworkLocation>() {
        public DetailSocialNetworkLocation[] newArray(int size) {
            return new DetailSocialNetworkLocation[size];
        }

        public DetailSocialNetworkLocation createFromParcel(Parcel in) {
            return new DetailSocialNetworkLocation(in);
        }
    };

    /**
     * Set only through setAuthor; neither the Cursor constructor nor the Parcel path fills it.
     */
    protected SocialNetworkUser mAuthor;

    public void setAuthor(SocialNetworkUser author) {
        mAuthor = author;
    }
}
