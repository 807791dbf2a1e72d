/*
 * Shared model for photos and videos from the social networks: it holds URLs, local paths, author,
 * mimetype, timestamps, counts and capability flags, and serialises a subset of them through an
 * Android Parcel. Subclasses call the Parcel constructor and writeToParcel first and append their
 * own fields, so this layout is a prefix of theirs and both methods must change together. Setters
 * fill the object piece by piece, as the detail photo cursor constructors do. setCreatedTime also
 * records that the created time was set.
 */
package com.teltario.socialnetwork.model.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

public class SocialNetworkMedia extends SocialNetworkObject {

    public enum MediaType {
        PHOTO, VIDEO, UNKNOWN;
    }

    /**
     * Defaults to UNKNOWN and is not in the parcel layout, so subclasses such as
     * SocialNetworkPhoto set it again in their Parcel constructors.
     */
    protected MediaType mType;
    protected String mId;
    protected String mAlbumId;
    protected String mName;
    protected String mMediaUrl;
    protected String mThumbnailUrl;
    protected String mTinyThumbnailUrl;
    protected String mMediaPath;
    protected String mThumbnailPath;
    protected String mTinyThumbnailPath;
    protected SocialNetworkUser mAuthor;
    protected String mMimetype;
    protected long mCreatedTime;
    protected int mCommentCount;
    protected boolean mCanLike;
    protected boolean mCanComment;

    public SocialNetworkMedia() {
        super();
        mType = MediaType.UNKNOWN;
    }

    /**
     * Field order here must mirror writeToParcel exactly. The type, id, album id, album index,
     * width, height and created-time flag are not part of the layout. This path does not run the
     * no-arg constructor, so mType stays null unless a subclass sets it.
     */
    public SocialNetworkMedia(Parcel in) {
        super(in);
        mCreatedTime = in.readLong();
        // The author may be null; writeParcelable records null and readParcelable returns it.
        mAuthor = in.readParcelable(getClass().getClassLoader());
        mCommentCount = in.readInt();
        mMediaUrl = in.readString();
        mMediaPath = in.readString();
        mThumbnailUrl = in.readString();
        mThumbnailPath = in.readString();
        mTinyThumbnailUrl = in.readString();
        mTinyThumbnailPath = in.readString();
        mName = in.readString();
        mMimetype = in.readString();
        // Only 1 restores true for both capability flags.
        mCanLike = in.readInt()==1;
        mCanComment = in.readInt()==1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mCreatedTime);
        dest.writeParcelable(mAuthor, 0);
        dest.writeInt(mCommentCount);
        dest.writeString(mMediaUrl);
        dest.writeString(mMediaPath);
        dest.writeString(mThumbnailUrl);
        dest.writeString(mThumbnailPath);
        dest.writeString(mTinyThumbnailUrl);
        dest.writeString(mTinyThumbnailPath);
        dest.writeString(mName);
        dest.writeString(mMimetype);
        dest.writeInt(mCanLike ? 1 : 0);
        dest.writeInt(mCanComment ? 1 : 0);
    }

    public static final Parcelable.Creator<SocialNetworkMedia> CREATOR =
            new Parcelable.Creator<SocialNetworkMedia>() {
        public SocialNetworkMedia[] newArray(int size) {
            return new SocialNetworkMedia[size];
        }

        public SocialNetworkMedia createFromParcel(Parcel in) {
            return new SocialNetworkMedia(in);
        }
    };

    /**
     * Album index, width and height are filled from cursor columns and are not parcelled.
     */
    protected int mAlbumIndex;
    protected int mWidth;
    protected int mHeight;

    public String getId() {
        return mId;
    }

    public MediaType getType() {
        return mType;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public String getTinyThumbnailUrl() {
        return mTinyThumbnailUrl;
    }

    public void setTinyThumbnailPath(String tinyThumbnailPath) {
        mTinyThumbnailPath = tinyThumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        mThumbnailPath = thumbnailPath;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
        // The only place the flag is set; it is not parcelled, so an unparcelled copy reports
        // false.
        mIsCreatedTimeOverrided = true;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        mThumbnailUrl = thumbnailUrl;
    }

    public void setTinyThumbnailUrl(String tinyThumbnailUrl) {
        mTinyThumbnailUrl = tinyThumbnailUrl;
    }

    public void setAlbumIndex(int albumIndex) {
        mAlbumIndex = albumIndex;
    }

    public void setCommentCount(int commentCount) {
        mCommentCount = commentCount;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setMimetype(String mimetype) {
        mMimetype = mimetype;
    }

    public SocialNetworkUser getAuthor() {
        return mAuthor;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setAlbumId(String albumId) {
        mAlbumId = albumId;
    }

    public String getMimetype() {
        return mMimetype;
    }

    public String getName() {
        return mName;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public String getTinyThumbnailPath() {
        return mTinyThumbnailPath;
    }

    public void setAuthor(SocialNetworkUser author) {
        mAuthor = author;
    }

    public void setCanLike(boolean canLike) {
        mCanLike = canLike;
    }

    public void setCanComment(boolean canComment) {
        mCanComment = canComment;
    }

    public boolean getCanComment() {
        return mCanComment;
    }

    public int getAlbumIndex() {
        return mAlbumIndex;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * True when the other object names the same thumbnail url (both may have none).
     */
    public boolean hasSameThumbnailUrl(SocialNetworkMedia other) {
        if (other == null) {
            return false;
        }
        // For example, two null URLs match and "a" against "a" matches, but "a" against null does
        // not; a null other returns false even when this URL is null.
        return mThumbnailUrl == null ? other.mThumbnailUrl == null : mThumbnailUrl.equals(other.mThumbnailUrl);
    }

    /**
     * False until setCreatedTime runs; it lets callers tell a created time of 0 that was set from
     * one never set.
     */
    protected boolean mIsCreatedTimeOverrided;

    public boolean isCreatedTimeOverrided() {
        return mIsCreatedTimeOverrided;
    }
}
