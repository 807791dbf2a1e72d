/*
 * Base stream item shared by the network-specific items. It keeps an id, an author, a category,
 * and a content image URL and local path, and writes them to a parcel after the fields of
 * SocialNetworkObject. Subclasses call its parcel constructor and writeToParcel first and then
 * append their own fields, so this base layout fixes where every subclass field starts.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Base of the networks' stream items (posts on a wall or a news feed).
 */
public class SocialNetworkStreamItem extends SocialNetworkObject {

    public enum StreamItemCategory {
        STATUS, LINK, PHOTO, VIDEO, CHECKIN, UNKNOWN
    }

    protected String mId;
    protected SocialNetworkUser mAuthor;
    /**
     * Defaults to UNKNOWN, so a fresh item always has a category name to write to a parcel.
     */
    protected StreamItemCategory mCategory = StreamItemCategory.UNKNOWN;
    protected String mContentImageUrl;
    protected String mContentImagePath;

    public SocialNetworkStreamItem() {
        // Uses this class's simple name even when a subclass constructor calls it, so any subclass
        // that calls super() passes "SocialNetworkStreamItem" as its class type.
        this(SocialNetworkStreamItem.class.getSimpleName());
    }

    public SocialNetworkStreamItem(String classType) {
        super(classType);
    }

    public SocialNetworkStreamItem(Parcel in) {
        super(in);
        mId = in.readString();
        // The author is a nested Parcelable, loaded with SocialNetworkUser's class loader and
        // written with the same flags.
        mAuthor = in.readParcelable(SocialNetworkUser.class.getClassLoader());
        // Category travels by enum name, so the string must match a constant of
        // StreamItemCategory; an unknown name makes valueOf throw IllegalArgumentException.
        mCategory = StreamItemCategory.valueOf(in.readString());
        mContentImageUrl = in.readString();
        mContentImagePath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mId);
        dest.writeParcelable(mAuthor, flags);
        dest.writeString(mCategory.name());
        dest.writeString(mContentImageUrl);
        dest.writeString(mContentImagePath);
    }

    /**
     * True when the other item names the same content image (both may have none).
     */
    public boolean hasSameContentImageUrl(SocialNetworkStreamItem other) {
        if (other == null) {
            return false;
        }
        // Example: null and null give true, "a" and "a" give true, and null and "a" give false.
        return mContentImageUrl == null ? other.mContentImageUrl == null
                : mContentImageUrl.equals(other.mContentImageUrl);
    }

    public static final Parcelable.Creator<SocialNetworkStreamItem> CREATOR = new Parcelable.Creator<SocialNetworkStreamItem>() {
        public SocialNetworkStreamItem[] newArray(int size) {
            return new SocialNetworkStreamItem[size];
        }

        public SocialNetworkStreamItem createFromParcel(Parcel in) {
            return new SocialNetworkStreamItem(in);
        }
    };

    public String getId() {
        return mId;
    }

    public SocialNetworkUser getAuthor() {
        return mAuthor;
    }

    public String getContentImageUrl() {
        return mContentImageUrl;
    }

    public void setContentImagePath(String contentImagePath) {
        mContentImagePath = contentImagePath;
    }

    public void setAuthor(SocialNetworkUser author) {
        mAuthor = author;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setContentImageUrl(String contentImageUrl) {
        mContentImageUrl = contentImageUrl;
    }

    public String getContentImagePath() {
        return mContentImagePath;
    }
}
