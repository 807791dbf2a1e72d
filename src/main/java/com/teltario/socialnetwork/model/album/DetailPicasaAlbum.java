/*
 * Builds a Picasa album from a row of the service's album data or from a Parcel, and adds an album
 * type on top of the superclass fields. The Cursor constructor copies each column only when
 * present and never sets the type, so a cursor-built album keeps a null type until setType is
 * called. The Parcel carries the superclass fields first and the type last.
 */
package com.teltario.socialnetwork.model.album;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.DetailPicasaUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Picasa album with every field the service stores.
 */
public class DetailPicasaAlbum extends PicasaAlbum {

    public DetailPicasaAlbum() {
        super();
    }

    public DetailPicasaAlbum(Cursor cursor) {
        this();
        int index;
        // Each getColumnIndex returns -1 for a column not in the projection, so absent columns are
        // skipped and their fields keep their defaults.
        index = cursor.getColumnIndex("source");
        if (index >= 0) {
            setSource(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("account");
        if (index >= 0) {
            setAccountName(cursor.getString(index));
        }
        index = cursor.getColumnIndex("album_id");
        if (index >= 0) {
            setId(cursor.getString(index));
        }
        index = cursor.getColumnIndex("album_name");
        if (index >= 0) {
            setName(cursor.getString(index));
        }
        index = cursor.getColumnIndex("description");
        if (index >= 0) {
            setDescription(cursor.getString(index));
        }
        index = cursor.getColumnIndex("media_count");
        if (index >= 0) {
            setMediaCount(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("location");
        if (index >= 0) {
            setLocation(cursor.getString(index));
        }
        index = cursor.getColumnIndex("created_time");
        if (index >= 0) {
            setCreatedTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("modified_time");
        if (index >= 0) {
            setModifiedTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("link");
        if (index >= 0) {
            setLink(cursor.getString(index));
        }
        // An author exists only when author_id is in the cursor; user_name is read only in that
        // case.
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

    public DetailPicasaAlbum(Parcel in) {
        super(in);
        // Read after super(in) because writeToParcel appends the type after the superclass fields.
        // readValue needs PicasaAlbumType's class loader to rebuild the value, and it returns null
        // when null was written.
        mType = (PicasaAlbumType) in.readValue(PicasaAlbumType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay last to match the read order in the Parcel constructor.
        dest.writeValue(mType);
    }

    public static final Parcelable.Creator<DetailPicasaAlbum> CREATOR = new Parcelable.Creator<DetailPicasaAlbum>() {
        public DetailPicasaAlbum[] newArray(int size) {
            return new DetailPicasaAlbum[size];
        }

        public DetailPicasaAlbum createFromParcel(Parcel in) {
            return new DetailPicasaAlbum(in);
        }
    };

    protected PicasaAlbumType mType;


    public void setType(PicasaAlbumType type) {
        mType = type;
    }






    public PicasaAlbumType getType() {
        return mType;
    }
}
