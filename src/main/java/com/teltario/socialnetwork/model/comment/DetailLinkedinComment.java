/*
 * Builds a Linkedin comment from a row of the service's comment data or from a Parcel, keeping the
 * id of the stream item it belongs to in its own field. The Cursor constructor copies each column
 * only when the cursor has it, fills the stream item id from parent_object_id, and makes an author
 * only when author_id is present. The Parcel carries the superclass fields followed by the stream
 * item id.
 */
package com.teltario.socialnetwork.model.comment;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Linkedin comment with the object it belongs to.
 */
public class DetailLinkedinComment extends LinkedinComment {

    public DetailLinkedinComment() {
        super();
    }

    public DetailLinkedinComment(Cursor cursor) {
        this();
        int index;
        // getColumnIndex gives -1 for a column missing from the projection, so each guarded read
        // is skipped and that field keeps its default.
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
        // The generic parent_object_id column is stored as the stream item id.
        index = cursor.getColumnIndex("parent_object_id");
        if (index >= 0) {
            setStreamItemId(cursor.getString(index));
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

    public DetailLinkedinComment(Parcel in) {
        super(in);
        // Read after super(in) because writeToParcel appends the stream item id after the
        // superclass fields; the two orders must stay in step.
        mStreamItemId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mStreamItemId);
    }

    public static final Parcelable.Creator<DetailLinkedinComment> CREATOR = new Parcelable.Creator<DetailLinkedinComment>() {
        public DetailLinkedinComment[] newArray(int size) {
            return new DetailLinkedinComment[size];
        }

        public DetailLinkedinComment createFromParcel(Parcel in) {
            return new DetailLinkedinComment(in);
        }
    };

    protected String mStreamItemId;

    public String getStreamItemId() {
        return mStreamItemId;
    }

    public void setStreamItemId(String streamItemId) {
        mStreamItemId = streamItemId;
    }
}
