/*
 * Holds a Sylelin stream item with its detailed fields, filled from a database cursor row or a
 * parcel and written back to a parcel. The no-argument constructor sets the source to 4. The
 * cursor constructor runs it first and then copies every column it finds, so a source column in
 * the row replaces the 4 and absent columns keep their defaults. The parcel constructor reads
 * fields in exactly the order writeToParcel writes them, after the fields of
 * SocialNetworkStreamItem. Favorite is a nullable Boolean carried as a typed value, while mute,
 * unread and the overridden flag travel as 1 or 0 ints.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.List;

/**
 * Sylelin stream item (source 4) with every field the service stores.
 */
public class DetailSylelinStreamItem extends SocialNetworkStreamItem {

    public DetailSylelinStreamItem() {
        super();
        mSource = 4;
    }

    public DetailSylelinStreamItem(Cursor cursor) {
        this();
        int index;
        // A missing column gives index -1, and the block is skipped.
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
            // setCreatedTime also raises the overridden flag, so any row with a timestamp column
            // yields isCreatedTimeOverrided true.
            setCreatedTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("si_data2");
        if (index >= 0) {
            // 0 maps to false and any other integer to true; a row with this column always sets
            // favorite, while a row without it leaves the null default.
            setFavorite(cursor.getInt(index) != 0);
        }
        index = cursor.getColumnIndex("si_data3");
        if (index >= 0) {
            setMute(cursor.getInt(index) != 0);
        }
        index = cursor.getColumnIndex("si_data4");
        if (index >= 0) {
            setUnread(cursor.getInt(index) != 0);
        }
        index = cursor.getColumnIndex("author_id");
        // The author is created only when author_id exists; index is reused for user_name, and the
        // name stays unset if that column is missing.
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

    public DetailSylelinStreamItem(Parcel in) {
        super(in);
        mCreatedTime = in.readLong();
        mContentMessage = in.readString();
        mContentName = in.readString();
        mContentUrl = in.readString();
        mCommentCount = in.readInt();
        // readValue returns whatever writeValue stored, including null, so an unset favorite
        // survives the round trip; the cast is needed because readValue returns Object.
        mFavorite = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mMute = in.readInt() != 0;
        mUnread = in.readInt() != 0;
        // Read last because writeToParcel writes it last; assigned directly, so the flag is
        // restored as written rather than forced to true.
        mIsCreatedTimeOverrided = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mCreatedTime);
        dest.writeString(mContentMessage);
        dest.writeString(mContentName);
        dest.writeString(mContentUrl);
        dest.writeInt(mCommentCount);
        // writeValue records a type tag with the value, so a null favorite can be written;
        // writeInt would have to unbox it and would throw on null.
        dest.writeValue(mFavorite);
        dest.writeInt(mMute ? 1 : 0);
        dest.writeInt(mUnread ? 1 : 0);
        dest.writeInt(mIsCreatedTimeOverrided ? 1 : 0);
    }

    public static final Parcelable.Creator<DetailSylelinStreamItem> CREATOR = new Parcelable.Creator<DetailSylelinStreamItem>() {
        public DetailSylelinStreamItem[] newArray(int size) {
            return new DetailSylelinStreamItem[size];
        }

        public DetailSylelinStreamItem createFromParcel(Parcel in) {
            return new DetailSylelinStreamItem(in);
        }
    };

    protected long mCreatedTime;
    protected StreamItemCategory mContentCategory;
    protected String mContentMessage;
    protected String mContentName;
    protected String mContentUrl;
    protected int mCommentCount;
    /**
     * Boxed so it can hold null, its default; getFavorite can therefore return null, unlike the
     * primitive mute and unread getters.
     */
    protected Boolean mFavorite;
    protected boolean mMute;
    protected boolean mUnread;
    protected boolean mIsCreatedTimeOverrided;

    /**
     * Every call sets the overridden flag, whatever the value.
     */
    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
        mIsCreatedTimeOverrided = true;
    }

    public void setContentCategory(StreamItemCategory contentCategory) {
        mContentCategory = contentCategory;
    }

    public void setContentMessage(String contentMessage) {
        mContentMessage = contentMessage;
    }

    public void setContentName(String contentName) {
        mContentName = contentName;
    }

    public void setContentUrl(String contentUrl) {
        mContentUrl = contentUrl;
    }

    public void setCommentCount(int commentCount) {
        mCommentCount = commentCount;
    }

    public void setFavorite(Boolean favorite) {
        mFavorite = favorite;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public void setUnread(boolean unread) {
        mUnread = unread;
    }

    public StreamItemCategory getContentCategory() {
        return mContentCategory;
    }

    public String getContentMessage() {
        return mContentMessage;
    }

    public boolean isCreatedTimeOverrided() {
        return mIsCreatedTimeOverrided;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public Boolean getFavorite() {
        return mFavorite;
    }

    public boolean getMute() {
        return mMute;
    }

    public boolean getUnread() {
        return mUnread;
    }

    public String getContentName() {
        return mContentName;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    protected List<SocialNetworkComment> mComments;

    public List<SocialNetworkComment> getComments() {
        return mComments;
    }
}
