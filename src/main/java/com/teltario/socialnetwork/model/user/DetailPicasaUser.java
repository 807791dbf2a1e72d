/*
 * Builds a PicasaUser from one cursor row and lets it travel as a Parcel. Only the shared columns
 * and the two avatar columns are read, each only when the cursor has it, and parceling is left
 * entirely to the superclass.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Picasa user with every field the service stores.
 */
public class DetailPicasaUser extends PicasaUser {

    public DetailPicasaUser() {
        super();
    }

    /**
     * The cursor must already be on a row, and any absent column (index -1) leaves its field at
     * the default. As in the other detail users, usd_data2 holds the avatar URL and usd_data1 the
     * avatar path.
     */
    public DetailPicasaUser(Cursor cursor) {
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
        index = cursor.getColumnIndex("usd_data2");
        if (index >= 0) {
            setAvatorUrl(cursor.getString(index));
        }
        index = cursor.getColumnIndex("usd_data1");
        if (index >= 0) {
            setAvatorPath(cursor.getString(index));
        }
    }

    public DetailPicasaUser(Parcel in) {
        super(in);
    }

    /**
     * Adds nothing to the parcel, so the plain super(in) on the read side stays in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<DetailPicasaUser> CREATOR = new Parcelable.Creator<DetailPicasaUser>() {
        public DetailPicasaUser[] newArray(int size) {
            return new DetailPicasaUser[size];
        }

        public DetailPicasaUser createFromParcel(Parcel in) {
            return new DetailPicasaUser(in);
        }
    };
}
