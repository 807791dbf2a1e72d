/*
 * Generic album model extended by the album subclasses, holding name, id, link, description,
 * location, media count, creation and modification times, a cover photo, an author and a photo
 * list. After the base prefix, the Parcel layout is count, creation time, cover and author, then
 * description, location, name and link; the Parcel constructor reads that same sequence, and
 * subclasses append their own fields after it. The two time setters also raise flags that record
 * the value was set explicitly.
 */
package com.teltario.socialnetwork.model.album;

import java.util.List;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

public class SocialNetworkAlbum extends SocialNetworkObject {

    protected String mName;
    protected String mId;
    protected String mLink;
    protected String mDescription;
    protected String mLocation;
    protected int mMediaCount;
    protected long mCreatedTime;
    protected SocialNetworkPhoto mCover;
    protected SocialNetworkUser mAuthor;
    
    public SocialNetworkAlbum(){
        
    }
    
    /**
     * super(source) runs the base readFromParcel to consume the four-field prefix, leaving the
     * Parcel positioned at the album fields.
     */
    public SocialNetworkAlbum(Parcel source) {
        super(source);
        mMediaCount = source.readInt();
        mCreatedTime = source.readLong();
        // Cover and author are nested parcelables; a null written by writeParcelable comes back as
        // null.
        mCover = source.readParcelable(getClass().getClassLoader());
        mAuthor = source.readParcelable(getClass().getClassLoader());

        mDescription = source.readString();
        mLocation = source.readString();
        mName = source.readString();
        mLink = source.readString();
    }

    public static final Parcelable.Creator<SocialNetworkAlbum> CREATOR = new Parcelable.Creator<SocialNetworkAlbum>() {

        @Override
        public SocialNetworkAlbum[] newArray(int size) {
            return new SocialNetworkAlbum[size];
        }

        @Override
        public SocialNetworkAlbum createFromParcel(Parcel source) {
            return new SocialNetworkAlbum(source);
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor, since subclasses read their
        // extra fields straight after the link string.
        super.writeToParcel(dest, flags);
        dest.writeInt(mMediaCount);
        dest.writeLong(mCreatedTime);
        dest.writeParcelable(mCover, 0);
        dest.writeParcelable(mAuthor, 0);

        dest.writeString(mDescription);
        dest.writeString(mLocation);
        dest.writeString(mName);
        dest.writeString(mLink);
    }

    /**
     * Changed only through setModifiedTime, which also raises mIsModifiedTimeOverrided.
     */
    protected long mModifiedTime;

    public String getId() {
        return mId;
    }

    public SocialNetworkPhoto getCover() {
        return mCover;
    }

    public void setMediaCount(int mediaCount) {
        mMediaCount = mediaCount;
    }

    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
        // The flag stays true once set, because nothing in this class clears it; an album built
        // from a Parcel starts with it false.
        mIsCreatedTimeOverrided = true;
    }

    public void setModifiedTime(long modifiedTime) {
        mModifiedTime = modifiedTime;
        mIsModifiedTimeOverrided = true;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setCover(SocialNetworkPhoto cover) {
        mCover = cover;
    }

    public SocialNetworkUser getAuthor() {
        return mAuthor;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public void setAuthor(SocialNetworkUser author) {
        mAuthor = author;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getMediaCount() {
        return mMediaCount;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getLink() {
        return mLink;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public long getModifiedTime() {
        return mModifiedTime;
    }

    /**
     * getPhotos returns this reference itself, so callers share the list with the album; it is
     * null until assigned.
     */
    protected List<SocialNetworkPhoto> mPhotos;

    public List<SocialNetworkPhoto> getPhotos() {
        return mPhotos;
    }

    protected boolean mIsCreatedTimeOverrided;

    public boolean isCreatedTimeOverrided() {
        return mIsCreatedTimeOverrided;
    }

    protected boolean mIsModifiedTimeOverrided;

    public boolean isModifiedTimeOverrided() {
        return mIsModifiedTimeOverrided;
    }
}
