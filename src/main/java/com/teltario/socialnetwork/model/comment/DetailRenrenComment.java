/*
 * Builds a Renren comment from a row of the service's comment data or from a Parcel, extending the
 * generic comment type directly. The no-argument constructor presets the source code. The Cursor
 * constructor copies each column only when present and stores parent_object_id as the parent id.
 * Parceling is left to the superclass.
 */
package com.teltario.socialnetwork.model.comment;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Renren comment with the object it belongs to.
 */
public class DetailRenrenComment extends SocialNetworkComment {

    public DetailRenrenComment() {
        super();
        // The Cursor constructor calls this first, so a source column overwrites the preset: a row
        // with source 3 ends as 3, and a row without the column keeps 8.
        mSource = 8;
    }

    public DetailRenrenComment(Cursor cursor) {
        this();
        int index;
        // getColumnIndex returns -1 for a column not in the projection, so absent columns are
        // skipped.
        index = cursor.getColumnIndex("source");
        if (index >= 0) {
            setSource(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("account");
        if (index >= 0) {
            setAccountName(cursor.getString(index));
        }
        index = cursor.getColumnIndex("comment_id");
        if (index >= 0) {
            setId(cursor.getString(index));
        }
        index = cursor.getColumnIndex("parent_object_id");
        if (index >= 0) {
            setParentId(cursor.getString(index));
        }
        index = cursor.getColumnIndex("message");
        if (index >= 0) {
            setMessage(cursor.getString(index));
        }
        index = cursor.getColumnIndex("timestamp");
        if (index >= 0) {
            setCreatedTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("author_id");
        if (index >= 0) {
            SocialNetworkUser author = new SocialNetworkUser();
            author.setId(cursor.getString(index));
            index = cursor.getColumnIndex("user_name");
            if (index >= 0) {
                author.setName(cursor.getString(index));
            }
            setAuthor(author);
        }
    }

    /**
     * Uses only the superclass layout; new fields need matching reads here and writes in
     * writeToParcel.
     */
    public DetailRenrenComment(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<DetailRenrenComment> CREATOR = new Parcelable.Creator<DetailRenrenComment>() {
        public DetailRenrenComment[] newArray(int size) {
            return new DetailRenrenComment[size];
        }

        public DetailRenrenComment createFromParcel(Parcel in) {
            return new DetailRenrenComment(in);
        }
    };
}
