/*
 * Builds a detailed Renren photo from a database Cursor row or from a Parcel. The Cursor
 * constructor reads each named column only when it is present, so absent columns leave fields at
 * their defaults. Unlike the Facebook detail photo, it reads no mimetype, size or like columns.
 * The Parcel form appends a post id, id and album id to the Renren photo layout, and a modified
 * time with an overridden flag is kept alongside.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import android.os.Parcelable;

public class DetailRenrenPhoto extends RenrenPhoto {

    public DetailRenrenPhoto() {
        super();
    }

    public DetailRenrenPhoto(Cursor cursor) {
        // The no-arg chain runs first so columns overwrite its defaults, including a source column
        // replacing the source tag of 8.
        this();
        // getColumnIndex gives -1 for a missing column, which each block below checks before
        // reading.
        int index;
        index = cursor.getColumnIndex("source");
        if (index >= 0) {
            setSource(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("account");
        if (index >= 0) {
            setAccountName(cursor.getString(index));
        }
        index = cursor.getColumnIndex("media_id");
        if (index >= 0) {
            setId(cursor.getString(index));
        }
        index = cursor.getColumnIndex("media_name");
        if (index >= 0) {
            setName(cursor.getString(index));
        }
        index = cursor.getColumnIndex("media_url");
        if (index >= 0) {
            setPhotoUrl(cursor.getString(index));
        }
        index = cursor.getColumnIndex("thumbnail_url");
        if (index >= 0) {
            setThumbnailUrl(cursor.getString(index));
        }
        index = cursor.getColumnIndex("thumbnail_data");
        if (index >= 0) {
            setThumbnailPath(cursor.getString(index));
        }
        index = cursor.getColumnIndex("created_time_stamp");
        if (index >= 0) {
            setCreatedTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("modified_time_stamp");
        if (index >= 0) {
            // Also sets the modified-time flag; without this column isModifiedTimeOverrided stays
            // false and getModifiedTime returns 0.
            setModifiedTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("comments_count");
        if (index >= 0) {
            setCommentCount(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("album_index");
        if (index >= 0) {
            setAlbumIndex(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("tiny_thumbnail_url");
        if (index >= 0) {
            setTinyThumbnailUrl(cursor.getString(index));
        }
        index = cursor.getColumnIndex("tiny_thumbnail_data");
        if (index >= 0) {
            setTinyThumbnailPath(cursor.getString(index));
        }
        index = cursor.getColumnIndex("ph_data10");
        if (index >= 0) {
            // Any nonzero int marks the photo as recent.
            setIsRecentPhoto(cursor.getInt(index) != 0);
        }
        index = cursor.getColumnIndex("author_id");
        // The author is created only when author_id exists; the name is attached only if user_name
        // also exists, and index is reassigned for it.
        if (index >= 0) {
            SocialNetworkUser author = new SocialNetworkUser();
            author.setId(cursor.getString(index));
            index = cursor.getColumnIndex("user_name");
            if (index >= 0) {
                author.setName(cursor.getString(index));
            }
            setAuthor(author);
        }
        index = cursor.getColumnIndex("album_id");
        if (index >= 0) {
            setAlbumId(cursor.getString(index));
        }
    }

    public DetailRenrenPhoto(Parcel in) {
        // Reads after the Renren photo fields, in the order post id, id, album id, matching
        // writeToParcel.
        super(in);
        mPostId = in.readString();
        mId = in.readString();
        mAlbumId = in.readString();
    }

    protected String mPostId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base layout first; the modified time and its flag are not written, so they are 0 and
        // false in an unparcelled copy.
        super.writeToParcel(dest, flags);
        dest.writeString(mPostId);
        dest.writeString(mId);
        dest.writeString(mAlbumId);
    }

    public static final Parcelable.Creator<DetailRenrenPhoto> CREATOR =
            new Parcelable.Creator<DetailRenrenPhoto>() {
        public DetailRenrenPhoto[] newArray(int size) {
            return new DetailRenrenPhoto[size];
        }

        public DetailRenrenPhoto createFromParcel(Parcel in) {
            return new DetailRenrenPhoto(in);
        }
    };

    /**
     * Set only by setModifiedTime, so it distinguishes a modified time of 0 that was set from one
     * never set.
     */
    protected boolean mIsModifiedTimeOverrided;


    public boolean isModifiedTimeOverrided() {
        return mIsModifiedTimeOverrided;
    }

    protected long mModifiedTime;

    public long getModifiedTime() {
        return mModifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        mModifiedTime = modifiedTime;
        mIsModifiedTimeOverrided = true;
    }
}
