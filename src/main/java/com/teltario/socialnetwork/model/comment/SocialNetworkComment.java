/*
 * Shared comment model for every network-specific comment: it holds the id, author, creation time,
 * message, parent type and id, and a can-like flag, and serialises them through an Android Parcel.
 * Subclasses call the Parcel constructor and writeToParcel first and then append their own fields.
 * This class's layout is therefore a prefix of every subclass layout and must be changed on both
 * sides at once. The no-arg constructor sets the defaults that subclasses then overwrite.
 */
package com.teltario.socialnetwork.model.comment;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

public class SocialNetworkComment extends SocialNetworkObject {

    /**
     * Parcelled by ordinal, so reordering or removing constants changes what earlier written
     * ordinals decode to; appending keeps existing ordinals.
     */
    public enum CommentParentType {
        STREAMITEM, PHOTO, UNKNOWN;
    }

    protected String mId;
    protected SocialNetworkUser mAuthor;
    protected long mCreatedTime;
    protected String mMessage;
    protected CommentParentType mParentType;
    protected String mParentId;
    protected boolean mCanLike;

    /**
     * Source tag 0 and parent type UNKNOWN are the defaults; every subclass constructor shown
     * replaces the source tag.
     */
    public SocialNetworkComment() {
        super();
        mSource = 0;
        mParentType = CommentParentType.UNKNOWN;
        mCanLike = false;
    }

    public SocialNetworkComment(Parcel in) {
        super(in);
        mId = in.readString();
        // The author may be null, since writeParcelable records null and readParcelable returns
        // it; the runtime class's loader is used to find the author's type.
        mAuthor = in.readParcelable(getClass().getClassLoader());
        mCreatedTime = in.readLong();
        mMessage = in.readString();
        int parentType = in.readInt();
        // -1 marks a null parent type; for example 1 decodes to PHOTO, while an int at or past the
        // number of constants throws ArrayIndexOutOfBoundsException.
        mParentType = parentType < 0 ? null : CommentParentType.values()[parentType];
        mParentId = in.readString();
        // Read order is id, author, created time, message, parent type, parent id, can-like flag,
        // and must stay in step with writeToParcel.
        mCanLike = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mId);
        dest.writeParcelable(mAuthor, 0);
        dest.writeLong(mCreatedTime);
        dest.writeString(mMessage);
        // Writes -1 for a null parent type so the reader can restore null instead of indexing
        // values().
        dest.writeInt(mParentType == null ? -1 : mParentType.ordinal());
        dest.writeString(mParentId);
        dest.writeInt(mCanLike ? 1 : 0);
    }

    public static final Parcelable.Creator<SocialNetworkComment> CREATOR =
            new Parcelable.Creator<SocialNetworkComment>() {
        public SocialNetworkComment[] newArray(int size) {
            return new SocialNetworkComment[size];
        }

        public SocialNetworkComment createFromParcel(Parcel in) {
            return new SocialNetworkComment(in);
        }
    };

    public SocialNetworkUser getAuthor() {
        return mAuthor;
    }

    public String getId() {
        return mId;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
    }

    public void setAuthor(SocialNetworkUser author) {
        mAuthor = author;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setParentType(CommentParentType parentType) {
        mParentType = parentType;
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    public void setCanLike(boolean canLike) {
        mCanLike = canLike;
    }

    public CommentParentType getParentType() {
        return mParentType;
    }

    public String getParentId() {
        return mParentId;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public boolean getCanLike() {
        return mCanLike;
    }
}
