/*
 * Builds a detailed Renren stream item from a database cursor row or from a parcel, and writes it
 * back to a parcel. The cursor constructor first runs the no-argument chain, which sets source 8
 * through RenrenStreamItem. It then copies each column it finds through the setters, so absent
 * columns keep their defaults. The parcel constructor and writeToParcel handle the same fields in
 * the same order, placed after the fields the superclass chain writes. Setting the created time
 * through its setter also marks it as overridden.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.List;

/**
 * Renren stream item with every field the service stores.
 */
public class DetailRenrenStreamItem extends RenrenStreamItem {

    public DetailRenrenStreamItem() {
        super();
    }

    public DetailRenrenStreamItem(Cursor cursor) {
        this();
        int index;
        // getColumnIndex returns -1 for a column the cursor lacks, so the block is skipped and the
        // field keeps its default; a source column here replaces the 8 set by the superclass
        // constructor.
        index = cursor.getColumnIndex("source");
        if (index >= 0) {
            setSource(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("account");
        if (index >= 0) {
            setAccountName(cursor.getString(index));
        }
        index = cursor.getColumnIndex("streamitem_id");
        if (index >= 0) {
            setId(cursor.getString(index));
        }
        index = cursor.getColumnIndex("message");
        if (index >= 0) {
            setContentMessage(cursor.getString(index));
        }
        index = cursor.getColumnIndex("timestamp");
        if (index >= 0) {
            // Going through the setter also sets mIsCreatedTimeOverrided, so any row with a
            // timestamp column yields an item whose created time counts as overridden.
            setCreatedTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("si_data1");
        if (index >= 0) {
            setRRPostType(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("si_data2");
        if (index >= 0) {
            // Stored as an integer: 0 gives false, and any other value, such as 1 or 2, gives
            // true.
            setFavorite(cursor.getInt(index) != 0);
        }
        index = cursor.getColumnIndex("author_id");
        // The author is built only when the row has author_id; index is then reused to find
        // user_name, and the name stays unset if that column is absent.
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

    public DetailRenrenStreamItem(Parcel in) {
        super(in);
        // Fields are assigned directly rather than through setCreatedTime, so the overridden flag
        // comes back exactly as written instead of being forced to true; the read order must match
        // writeToParcel field for field, right after the superclass fields.
        mIsCreatedTimeOverrided = in.readInt() != 0;
        mContentMessage = in.readString();
        mCreatedTime = in.readLong();
        mRRPostType = in.readInt();
        mFavorite = in.readInt() != 0;
        mCommentCount = in.readInt();
        mContentName = in.readString();
        mContentUrl = in.readString();
        mContentDescription = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Booleans are written as 1 or 0 ints; the order of these writes defines the layout the
        // parcel constructor reads back.
        dest.writeInt(mIsCreatedTimeOverrided ? 1 : 0);
        dest.writeString(mContentMessage);
        dest.writeLong(mCreatedTime);
        dest.writeInt(mRRPostType);
        dest.writeInt(mFavorite ? 1 : 0);
        dest.writeInt(mCommentCount);
        dest.writeString(mContentName);
        dest.writeString(mContentUrl);
        dest.writeString(mContentDescription);
    }

    /**
     * Parcel looks up this static CREATOR to rebuild items of this class through the parcel
     * constructor.
     */
    public static final Parcelable.Creator<DetailRenrenStreamItem> CREATOR = new Parcelable.Creator<DetailRenrenStreamItem>() {
        public DetailRenrenStreamItem[] newArray(int size) {
            return new DetailRenrenStreamItem[size];
        }

        public DetailRenrenStreamItem createFromParcel(Parcel in) {
            return new DetailRenrenStreamItem(in);
        }
    };

    /**
     * Stays false until setCreatedTime runs or a parcel restores it as true.
     */
    protected boolean mIsCreatedTimeOverrided;

    public boolean isCreatedTimeOverrided() {
        return mIsCreatedTimeOverrided;
    }

    protected SocialNetworkLocation mContentLocation;
    protected StreamItemCategory mContentCategory;
    protected String mContentMessage;
    protected long mCreatedTime;
    protected int mRRPostType;
    protected boolean mFavorite;
    protected int mCommentCount;
    protected String mContentName;
    protected String mContentUrl;
    protected String mContentDescription;



    public SocialNetworkLocation getContentLocation() {
        return mContentLocation;
    }

    public StreamItemCategory getContentCategory() {
        return mContentCategory;
    }

    public String getContentMessage() {
        return mContentMessage;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public int getRRPostType() {
        return mRRPostType;
    }

    public boolean getFavorite() {
        return mFavorite;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public String getContentName() {
        return mContentName;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    public String getContentDescription() {
        return mContentDescription;
    }

    public void setContentMessage(String contentMessage) {
        mContentMessage = contentMessage;
    }

    /**
     * Marks the time as overridden on every call, even when the value is 0 or equals the current
     * one.
     */
    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
        mIsCreatedTimeOverrided = true;
    }

    public void setRRPostType(int rRPostType) {
        mRRPostType = rRPostType;
    }

    public void setFavorite(boolean favorite) {
        mFavorite = favorite;
    }
}
