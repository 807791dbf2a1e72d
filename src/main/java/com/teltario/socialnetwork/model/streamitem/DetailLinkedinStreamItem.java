/*
 * Models a LinkedIn stream item (source 256) that is built from a cursor row or a Parcel. The
 * cursor constructor maps fixed columns and the generic si_data columns into setters. si_data1 to
 * si_data4 become flags, si_data7 is a fallback for the message and si_data8 is the share id.
 * writeToParcel appends fourteen values after the superclass fields, starting with the
 * created-time flag, and the Parcel constructor reads them in the same order. The category, the
 * location and the comment and liker lists are not parcelled, so they stay null after a round
 * trip.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.List;

/**
 * LinkedIn stream item (source 256) with every field the service stores.
 */
public class DetailLinkedinStreamItem extends SocialNetworkStreamItem {

    /**
     * Source 256 is a default; the cursor's source column overrides it.
     */
    public DetailLinkedinStreamItem() {
        super();
        mSource = 256;
    }

    /**
     * Each column is copied only when the cursor exposes it. The read order matters because
     * si_data7 depends on what the message column produced.
     */
    public DetailLinkedinStreamItem(Cursor cursor) {
        // this() sets source 256 before the source column is read, so the column wins when
        // present.
        this();
        int index;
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
        // Going through setCreatedTime raises the created-time flag whenever this column exists.
        index = cursor.getColumnIndex("timestamp");
        if (index >= 0) {
            setCreatedTime(cursor.getLong(index));
        }
        // si_data1 to si_data4 are read as ints, and any nonzero value is true. They give
        // commentable, likable, liked and followed, in that order.
        index = cursor.getColumnIndex("si_data1");
        if (index >= 0) {
            setCommentable(cursor.getInt(index) != 0);
        }
        index = cursor.getColumnIndex("si_data2");
        if (index >= 0) {
            setLikable(cursor.getInt(index) != 0);
        }
        index = cursor.getColumnIndex("si_data3");
        if (index >= 0) {
            setLike(cursor.getInt(index) != 0);
        }
        index = cursor.getColumnIndex("si_data4");
        if (index >= 0) {
            setFollow(cursor.getInt(index) != 0);
        }
        // Used only when the message is still null: the message column was absent or read as null.
        // With message "hi" and si_data7 "x" the result is "hi"; with no message column it is "x".
        index = cursor.getColumnIndex("si_data7");
        if (index >= 0 && mContentMessage == null) {
            setContentMessage(cursor.getString(index));
        }
        index = cursor.getColumnIndex("si_data8");
        if (index >= 0) {
            setShareId(cursor.getString(index));
        }
        // The author is made only with an author_id column; user_name is read only inside that
        // branch.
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
     * The flag comes first here, then the message, time, counts, four booleans and five strings,
     * matching writeToParcel one to one.
     */
    public DetailLinkedinStreamItem(Parcel in) {
        super(in);
        // Restored directly rather than through setCreatedTime, so a flag written as 0 stays
        // false.
        mIsCreatedTimeOverrided = in.readInt() != 0;
        mContentMessage = in.readString();
        mCreatedTime = in.readLong();
        mCommentCount = in.readInt();
        mLikeCount = in.readInt();
        mCommentable = in.readInt() != 0;
        mLikable = in.readInt() != 0;
        mLike = in.readInt() != 0;
        mFollow = in.readInt() != 0;
        mShareId = in.readString();
        mContentId = in.readString();
        mContentName = in.readString();
        mContentDescription = in.readString();
        mContentUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any added field must be written at the same position the Parcel constructor reads it, or
        // every later value shifts.
        super.writeToParcel(dest, flags);
        dest.writeInt(mIsCreatedTimeOverrided ? 1 : 0);
        dest.writeString(mContentMessage);
        dest.writeLong(mCreatedTime);
        dest.writeInt(mCommentCount);
        dest.writeInt(mLikeCount);
        dest.writeInt(mCommentable ? 1 : 0);
        dest.writeInt(mLikable ? 1 : 0);
        dest.writeInt(mLike ? 1 : 0);
        dest.writeInt(mFollow ? 1 : 0);
        dest.writeString(mShareId);
        dest.writeString(mContentId);
        dest.writeString(mContentName);
        dest.writeString(mContentDescription);
        dest.writeString(mContentUrl);
    }

    public static final Parcelable.Creator<DetailLinkedinStreamItem> CREATOR = new Parcelable.Creator<DetailLinkedinStreamItem>() {
        public DetailLinkedinStreamItem[] newArray(int size) {
            return new DetailLinkedinStreamItem[size];
        }

        public DetailLinkedinStreamItem createFromParcel(Parcel in) {
            return new DetailLinkedinStreamItem(in);
        }
    };

    /**
     * False until setCreatedTime runs or a parcel restores 1; it tells a given 0 time from an
     * unset one.
     */
    protected boolean mIsCreatedTimeOverrided;

    public boolean isCreatedTimeOverrided() {
        return mIsCreatedTimeOverrided;
    }

    protected StreamItemCategory mContentCategory;
    protected String mContentMessage;
    protected long mCreatedTime;
    protected int mCommentCount;
    protected int mLikeCount;
    protected boolean mCommentable;
    protected boolean mLikable;
    protected boolean mLike;
    protected boolean mFollow;
    protected String mShareId;
    /**
     * The location, like the category and both lists, is not written to the parcel and is left
     * null by both constructors.
     */
    protected SocialNetworkLocation mContentLocation;
    protected String mContentId;
    protected String mContentName;
    protected String mContentDescription;
    protected String mContentUrl;
    protected List<SocialNetworkComment> mComments;
    protected List<SocialNetworkUser> mLikers;

    public StreamItemCategory getContentCategory() {
        return mContentCategory;
    }

    public String getContentMessage() {
        return mContentMessage;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public boolean getCommentable() {
        return mCommentable;
    }

    public boolean getLikable() {
        return mLikable;
    }

    public boolean getLike() {
        return mLike;
    }

    public boolean getFollow() {
        return mFollow;
    }

    public String getShareId() {
        return mShareId;
    }

    public SocialNetworkLocation getContentLocation() {
        return mContentLocation;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getContentName() {
        return mContentName;
    }

    public String getContentDescription() {
        return mContentDescription;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    public List<SocialNetworkComment> getComments() {
        return mComments;
    }

    public List<SocialNetworkUser> getLikers() {
        return mLikers;
    }

    public void setContentMessage(String contentMessage) {
        mContentMessage = contentMessage;
    }

    /**
     * Sets the time and marks it as explicitly given, even when it is 0.
     */
    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
        mIsCreatedTimeOverrided = true;
    }

    public void setCommentable(boolean commentable) {
        mCommentable = commentable;
    }

    public void setLikable(boolean likable) {
        mLikable = likable;
    }

    public void setLike(boolean like) {
        mLike = like;
    }

    public void setFollow(boolean follow) {
        mFollow = follow;
    }

    public void setShareId(String shareId) {
        mShareId = shareId;
    }
}
