/*
 * Holds a Twitter stream item with retweet details, filled from a database cursor row or from a
 * parcel and written back to one. The no-argument constructor sets source 16. The cursor
 * constructor runs it before copying each column present, so an explicit source column wins and
 * missing columns keep their defaults. The parcel layout is the superclass fields followed by this
 * class's fields in the order writeToParcel writes them, which the parcel constructor mirrors.
 * Assigning the created time through its setter marks it overridden.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Twitter stream item (source 16) with every field the service stores.
 */
public class DetailTwitterStreamItem extends SocialNetworkStreamItem {

    public DetailTwitterStreamItem() {
        super();
        mSource = 16;
    }

    public DetailTwitterStreamItem(Cursor cursor) {
        this();
        int index;
        // -1 from getColumnIndex means the column is absent, and the setter is skipped.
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
            // The setter also sets the overridden flag, so a row with a timestamp always reports
            // an overridden created time.
            setCreatedTime(cursor.getLong(index));
        }
        index = cursor.getColumnIndex("si_data2");
        if (index >= 0) {
            // The retweet id comes from si_data2 and the retweet flag from si_data1; the two are
            // read independently, so their order here has no effect.
            setRetweetId(cursor.getString(index));
        }
        index = cursor.getColumnIndex("si_data1");
        if (index >= 0) {
            // Any non-zero integer, for example 1, marks the item as a retweet; 0 leaves it false.
            setRetweet(cursor.getInt(index) != 0);
        }
        index = cursor.getColumnIndex("author_id");
        if (index >= 0) {
            // The author is built only when author_id is present; user_name is looked up with the
            // reused index and may be left unset.
            SocialNetworkUser author = new SocialNetworkUser();
            author.setId(cursor.getString(index));
            index = cursor.getColumnIndex("user_name");
            if (index >= 0) {
                author.setName(cursor.getString(index));
            }
            setAuthor(author);
        }
    }

    public DetailTwitterStreamItem(Parcel in) {
        super(in);
        // Each read must line up with its matching write: time, retweet flag as an int, retweet
        // id, message, URL, overridden flag, then name last.
        mCreatedTime = in.readLong();
        mRetweet = in.readInt() != 0;
        mRetweetId = in.readString();
        mContentMessage = in.readString();
        mContentUrl = in.readString();
        // Restored directly, so the flag keeps its written value instead of being set to true as
        // setCreatedTime would.
        mIsCreatedTimeOverrided = in.readInt() != 0;
        mContentName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mCreatedTime);
        // The flag travels as 1 or 0, and the parcel constructor turns any non-zero value back
        // into true.
        dest.writeInt(mRetweet ? 1 : 0);
        dest.writeString(mRetweetId);
        dest.writeString(mContentMessage);
        dest.writeString(mContentUrl);
        dest.writeInt(mIsCreatedTimeOverrided ? 1 : 0);
        dest.writeString(mContentName);
    }

    public static final Parcelable.Creator<DetailTwitterStreamItem> CREATOR = new Parcelable.Creator<DetailTwitterStreamItem>() {
        public DetailTwitterStreamItem[] newArray(int size) {
            return new DetailTwitterStreamItem[size];
        }

        public DetailTwitterStreamItem createFromParcel(Parcel in) {
            return new DetailTwitterStreamItem(in);
        }
    };

    protected long mCreatedTime;
    protected StreamItemCategory mContentCategory;
    protected boolean mRetweet;
    protected String mRetweetId;
    protected String mContentMessage;
    protected String mContentUrl;
    protected boolean mIsCreatedTimeOverrided;

    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
        mIsCreatedTimeOverrided = true;
    }

    public void setContentCategory(StreamItemCategory contentCategory) {
        mContentCategory = contentCategory;
    }

    public void setRetweet(boolean retweet) {
        mRetweet = retweet;
    }

    public void setRetweetId(String retweetId) {
        mRetweetId = retweetId;
    }

    public void setContentMessage(String contentMessage) {
        mContentMessage = contentMessage;
    }

    public void setContentUrl(String contentUrl) {
        mContentUrl = contentUrl;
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

    public String getRetweetId() {
        return mRetweetId;
    }

    public boolean getRetweet() {
        return mRetweet;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    protected String mContentName;

    public String getContentName() {
        return mContentName;
    }
}
