/*
 * Builds a Flickr comment from a row of the service's comment data or from a Parcel, keeping the
 * id of the photo it belongs to in its own field. The Cursor constructor copies each column only
 * when present and fills that photo id from parent_object_id. The Parcel carries the superclass
 * fields followed by the photo id.
 */
package com.teltario.socialnetwork.model.comment;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Flickr comment with the object it belongs to.
 */
public class DetailFlickrComment extends FlickrComment {

    public DetailFlickrComment() {
        super();
    }

    public DetailFlickrComment(Cursor cursor) {
        this();
        int index;
        // getColumnIndex gives -1 for a missing column, so each guarded read is skipped and the
        // field keeps its default.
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
        // The generic parent_object_id column is stored as the photo id.
        index = cursor.getColumnIndex("parent_object_id");
        if (index >= 0) {
            setPhotoId(cursor.getString(index));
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

    public DetailFlickrComment(Parcel in) {
        super(in);
        // Read after super(in) because writeToParcel appends the photo id after the superclass
        // fields; the two orders must stay in step.
        mPhotoId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mPhotoId);
    }

    public static final Parcelable.Creator<DetailFlickrComment> CREATOR = new Parcelable.Creator<DetailFlickrComment>() {
        public DetailFlickrComment[] newArray(int size) {
            return new DetailFlickrComment[size];
        }

        public DetailFlickrComment createFromParcel(Parcel in) {
            return new DetailFlickrComment(in);
        }
    };

    protected String mPhotoId;


    public void setPhotoId(String photoId) {
        mPhotoId = photoId;
    }


    public String getPhotoId() {
        return mPhotoId;
    }
}
