/*
 * Models a Facebook stream item that is built from a cursor row or a Parcel. The cursor
 * constructor maps fixed columns and the generic si_data1 to si_data3 columns into setters. These
 * cover the like state, the comment count and the like count. writeToParcel appends nine values
 * after the superclass fields, and the Parcel constructor reads them back in that exact order. The
 * created time carries a flag that setCreatedTime raises to mark it as explicitly set.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.List;

/**
 * Facebook stream item with every field the service stores.
 */
public class DetailFacebookStreamItem extends FacebookStreamItem {

    public DetailFacebookStreamItem() {
        super();
    }

    /**
     * Each column is copied only when getColumnIndex finds it, so columns the projection omits
     * keep their defaults.
     */
    public DetailFacebookStreamItem(Cursor cursor) {
        // this() runs first, so the source column read next overrides whatever the superclass
        // constructor set.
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
        // Routed through setCreatedTime, which also raises the created-time flag whenever this
        // column exists.
        index = cursor.getColumnIndex("timestamp");
        if (index >= 0) {
            setCreatedTime(cursor.getLong(index));
        }
        // Any nonzero integer means liked: 0 gives false, while 1 or 2 gives true.
        index = cursor.getColumnIndex("si_data1");
        if (index >= 0) {
            setLike(cursor.getInt(index) != 0);
        }
        // si_data2 holds the comment count and si_data3 holds the like count, both read as ints.
        index = cursor.getColumnIndex("si_data2");
        if (index >= 0) {
            setCommentCount(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("si_data3");
        if (index >= 0) {
            setLikeCount(cursor.getInt(index));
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
     * Reads the nine values writeToParcel appends, in the same order. Booleans arrive as ints, and
     * any nonzero int is true.
     */
    public DetailFacebookStreamItem(Parcel in) {
        super(in);
        mCreatedTime = in.readLong();
        mCommentCount = in.readInt();
        mLikeCount = in.readInt();
        mContentMessage = in.readString();
        mContentName = in.readString();
        mContentUrl = in.readString();
        mContentDescription = in.readString();
        mLike = in.readInt() != 0;
        // Assigned directly, not through setCreatedTime, so a flag written as 0 stays false.
        mIsCreatedTimeOverrided = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mCreatedTime);
        dest.writeInt(mCommentCount);
        dest.writeInt(mLikeCount);
        dest.writeString(mContentMessage);
        dest.writeString(mContentName);
        dest.writeString(mContentUrl);
        dest.writeString(mContentDescription);
        dest.writeInt(mLike ? 1 : 0);
        // Written last, so the reader restores it after the like state.
        dest.writeInt(mIsCreatedTimeOverrided ? 1 : 0);
    }

    public static final Parcelable.Creator<DetailFacebookStreamItem> CREATOR = new Parcelable.Creator<DetailFacebookStreamItem>() {
        public DetailFacebookStreamItem[] newArray(int size) {
            return new DetailFacebookStreamItem[size];
        }

        public DetailFacebookStreamItem createFromParcel(Parcel in) {
            return new DetailFacebookStreamItem(in);
        }
    };

    /**
     * Neither the location, the category nor the recipient is written by writeToParcel, so a
     * parcelled copy has them null.
     */
    protected SocialNetworkLocation mContentLocation;
    protected long mCreatedTime;
    protected int mCommentCount;
    protected int mLikeCount;
    protected StreamItemCategory mContentCategory;
    protected String mContentMessage;
    protected String mContentName;
    protected String mContentUrl;
    protected String mContentDescription;
    protected SocialNetworkUser mRecipient;
    protected boolean mLike;
    /**
     * False on a new object. setCreatedTime or a parcel carrying 1 sets it, which lets callers
     * tell a given 0 from an unset time.
     */
    protected boolean mIsCreatedTimeOverrided;

    public void setContentLocation(SocialNetworkLocation contentLocation) {
        mContentLocation = contentLocation;
    }



    /**
     * Sets the time and marks it as explicit, even when the value is 0.
     */
    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
        mIsCreatedTimeOverrided = true;
    }

    public void setCommentCount(int commentCount) {
        mCommentCount = commentCount;
    }

    public void setLikeCount(int likeCount) {
        mLikeCount = likeCount;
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

    public void setContentDescription(String contentDescription) {
        mContentDescription = contentDescription;
    }

    public void setRecipient(SocialNetworkUser recipient) {
        mRecipient = recipient;
    }

    public void setLike(boolean like) {
        mLike = like;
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

    public boolean getLike() {
        return mLike;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public SocialNetworkUser getRecipient() {
        return mRecipient;
    }

    public SocialNetworkLocation getContentLocation() {
        return mContentLocation;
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



    /**
     * Neither constructor fills these lists, so the getters below return null unless a subclass or
     * same-package code assigns them.
     */
    protected List<SocialNetworkComment> mComments;
    protected List<SocialNetworkUser> mLikers;

    public List<SocialNetworkComment> getComments() {
        return mComments;
    }

    public List<SocialNetworkUser> getLikers() {
        return mLikers;
    }
}
