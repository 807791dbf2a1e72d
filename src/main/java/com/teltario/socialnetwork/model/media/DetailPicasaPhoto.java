/*
 * Models a Picasa photo that is built from a cursor row or a Parcel. The no-argument constructor
 * tags it with source 128. It adds a modified time and a string called the awesome id, which the
 * cursor constructor takes from the ph_data1 column. writeToParcel writes the modified time as a
 * long and then the awesome id as a string after the superclass fields. The Parcel constructor
 * reads them back in that order, and CREATOR routes through it.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Picasa photo (source 128) with every field the service stores.
 */
public class DetailPicasaPhoto extends SocialNetworkPhoto {

    /**
     * 128 is a default that the cursor's source column replaces when present.
     */
    public DetailPicasaPhoto() {
        super();
        mSource = 128;
    }

    /**
     * Each known column is copied only when present, since getColumnIndex returns -1 otherwise. A
     * cursor without ph_data1 leaves the awesome id null.
     */
    public DetailPicasaPhoto(Cursor cursor) {
        // this() sets source 128 before any column reads, so a present source column wins.
        this();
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
            setCreatedTime(cursor.getLong(index));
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
        index = cursor.getColumnIndex("tiny_thumbnail_url");
        if (index >= 0) {
            setTinyThumbnailUrl(cursor.getString(index));
        }
        index = cursor.getColumnIndex("tiny_thumbnail_data");
        if (index >= 0) {
            setTinyThumbnailPath(cursor.getString(index));
        }
        // The awesome id comes from the generic ph_data1 column rather than a column named after
        // it.
        index = cursor.getColumnIndex("ph_data1");
        if (index >= 0) {
            setAwesomeId(cursor.getString(index));
        }
        // The author exists only when author_id is in the projection; its name is read only in
        // that case.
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
        index = cursor.getColumnIndex("album_id");
        if (index >= 0) {
            setAlbumId(cursor.getString(index));
        }
    }

    public DetailPicasaPhoto(Parcel in) {
        super(in);
        // The order must match writeToParcel: the long first, then the string; swapping either
        // side misreads both.
        mModifiedTime = in.readLong();
        mAwesomeId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields, so the Parcel constructor reads it right after
        // super(in).
        dest.writeLong(mModifiedTime);
        dest.writeString(mAwesomeId);
    }

    public static final Parcelable.Creator<DetailPicasaPhoto> CREATOR = new Parcelable.Creator<DetailPicasaPhoto>() {
        public DetailPicasaPhoto[] newArray(int size) {
            return new DetailPicasaPhoto[size];
        }

        public DetailPicasaPhoto createFromParcel(Parcel in) {
            return new DetailPicasaPhoto(in);
        }
    };

    /**
     * No modified-time column is read from the cursor, so a cursor-built photo keeps 0 until
     * setModifiedTime is called.
     */
    protected long mModifiedTime;
    /**
     * Null until set from ph_data1, from a parcel or through setAwesomeId.
     */
    protected String mAwesomeId;

    /**
     * Unlike the video classes, this setter raises no flag.
     */
    public void setModifiedTime(long modifiedTime) {
        mModifiedTime = modifiedTime;
    }

    public void setAwesomeId(String awesomeId) {
        mAwesomeId = awesomeId;
    }


    public String getAwesomeId() {
        return mAwesomeId;
    }
}
