/*
 * Builds a detailed Facebook photo either from a database Cursor row or from a Parcel. The Cursor
 * constructor looks up each column by name and calls the matching setter only when the column
 * exists. Any subset of columns therefore yields a partly filled object, with the remaining fields
 * at their defaults. The Parcel form appends the object id, id and album id to the Facebook photo
 * layout. A modified time is kept with a flag that records whether it was ever set.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import android.os.Parcelable;

public class DetailFacebookPhoto extends FacebookPhoto {

    public DetailFacebookPhoto() {
        super();
    }

    public DetailFacebookPhoto(Cursor cursor) {
        // Runs the no-arg constructor chain first so its defaults are in place before any column
        // overwrites them, including the source tag.
        this();
        // getColumnIndex returns -1 for an absent column, so each block below skips missing
        // columns instead of throwing.
        int index;
        index = cursor.getColumnIndex("source");
        if (index >= 0) {
            setSource(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("media_mimetype");
        if (index >= 0) {
            setMimetype(cursor.getString(index));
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
            // setCreatedTime also marks the created time as overridden, so a cursor without this
            // column leaves isCreatedTimeOverrided false.
            setCreatedTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("modified_time_stamp");
        if (index >= 0) {
            // Likewise sets the modified-time flag; without the column getModifiedTime stays 0 and
            // isModifiedTimeOverrided false.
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
        index = cursor.getColumnIndex("width");
        if (index >= 0) {
            setWidth(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("height");
        if (index >= 0) {
            setHeight(cursor.getInt(index));
        }
        // The like count and object id come from the generic columns ph_data3 and ph_data7.
        index = cursor.getColumnIndex("ph_data3");
        if (index >= 0) {
            setLikeCount(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("ph_data7");
        if (index >= 0) {
            setObjectId(cursor.getString(index));
        }
        index = cursor.getColumnIndex("ph_data1");
        if (index >= 0) {
            // Any nonzero int sets the like flag, so 2 counts as liked just as 1 does.
            setLike(cursor.getInt(index) != 0);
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
            setIsRecentPhoto(cursor.getInt(index) != 0);
        }
        index = cursor.getColumnIndex("author_id");
        // An author is built only when author_id exists; user_name is ignored otherwise, and index
        // is reused for it before album_id resets it.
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

    public DetailFacebookPhoto(Parcel in) {
        // Reads the Facebook photo layout first, then object id, id and album id in the same order
        // writeToParcel writes them.
        super(in);
        mObjectId = in.readString();
        mId = in.readString();
        mAlbumId = in.readString();
    }

    protected String mObjectId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the object id, id and album id are appended; like count, like flag, modified time
        // and its flag are not in the layout, so an unparcelled copy has them at 0 or false.
        super.writeToParcel(dest, flags);
        dest.writeString(mObjectId);
        dest.writeString(mId);
        dest.writeString(mAlbumId);
    }

    public static final Parcelable.Creator<DetailFacebookPhoto> CREATOR =
            new Parcelable.Creator<DetailFacebookPhoto>() {
        public DetailFacebookPhoto[] newArray(int size) {
            return new DetailFacebookPhoto[size];
        }

        public DetailFacebookPhoto createFromParcel(Parcel in) {
            return new DetailFacebookPhoto(in);
        }
    };

    protected long mModifiedTime;
    protected int mLikeCount;
    protected boolean mLike;
    /**
     * False until setModifiedTime runs, which lets a caller tell a modified time of 0 that was set
     * from one never set.
     */
    protected boolean mIsModifiedTimeOverrided;

    public void setModifiedTime(long modifiedTime) {
        mModifiedTime = modifiedTime;
        mIsModifiedTimeOverrided = true;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public void setLikeCount(int likeCount) {
        mLikeCount = likeCount;
    }

    public void setLike(boolean like) {
        mLike = like;
    }


    public boolean isModifiedTimeOverrided() {
        return mIsModifiedTimeOverrided;
    }

    public long getModifiedTime() {
        return mModifiedTime;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public boolean getLike() {
        return mLike;
    }
}
