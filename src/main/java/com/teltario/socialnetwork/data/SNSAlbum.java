/*
 * Holds one photo album's fields as plain mutable state, filled by setters and read back by
 * getters, with no checks on any value. Times arrive as epoch-millisecond longs and are wrapped in
 * new Date objects, so the time getters return Date. Several accessor pairs share a field:
 * getAlbumDescription and getDescription both return mDescription, getAlbumCreatedTime and
 * getCreatedTime both return mCreatedTime, and setAlbumLink and setLink both write mLink.
 */
package com.teltario.socialnetwork.data;

import java.util.Date;

public class SNSAlbum {

	protected String mAlbumId;
	protected String mAlbumName;
	protected String mDescription;
	protected String mLocation;
	/**
	 * Starts as an empty string rather than null, so getAlbumLink and getLink give a usable string
	 * before any link is set.
	 */
	protected String mLink = "";
	protected String mPrivacy;
	protected int mPhotoCount;
	protected SNSPhoto mCover;
	protected String mPostFromId;
	protected Date mCreatedTime;
	protected Date mUpdatedTime;

	protected int mSource;

	public void setSource(int source) {
		mSource = source;
	}

	public void setCover(SNSPhoto cover) {
		mCover = cover;
	}
	public SNSPhoto getCover() {
		return mCover;
	}

	public String getAlbumId() {
		return mAlbumId;
	}
	public void setAlbumId(String albumId) {
		mAlbumId = albumId;
	}

	/**
	 * The AlbumFromId accessors read and write mPostFromId.
	 */
	public String getAlbumFromId() {
		return mPostFromId;
	}
	public void setAlbumFromId(String from) {
		mPostFromId = from;
	}

	public String getAlbumName() {
		return mAlbumName;
	}
	public void setAlbumName(String albumName) {
		mAlbumName = albumName;
	}

	public String getAlbumDescription() {
		return mDescription;
	}
	public void setAlbumDescription(String description) {
		mDescription = description;
	}

	public String getAlbumLocation() {
		return mLocation;
	}

	public String getAlbumLink() {
		return mLink;
	}
	public void setAlbumLink(String link) {
		mLink = link;
	}

	public void setAlbumPrivacy(String privacy) {
		mPrivacy = privacy;
	}

	public Date getAlbumCreatedTime() {
		return mCreatedTime;
	}
	/**
	 * Builds a fresh Date from milliseconds since the epoch on each call, so a later call replaces
	 * the stored Date instead of changing it.
	 */
	public void setAlbumCreatedTime(long createdTime) {
		mCreatedTime = new Date(createdTime);
	}

	public Date getAlbumUpdatedTime() {
		return mUpdatedTime;
	}
	public void setAlbumUpdatedTime(long updatedTime) {
		mUpdatedTime = new Date(updatedTime);
	}

	public int getAlbumPhotoCount() {
		return mPhotoCount;
	}
	public void setAlbumPhotoCount(int photoCount) {
		mPhotoCount = photoCount;
	}

    public void setLink(String link) {
        mLink = link;
    }

    public int getSource() {
        return mSource;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getLocation() {
        return mLocation;
    }

    public Date getCreatedTime() {
        return mCreatedTime;
    }

    public String getLink() {
        return mLink;
    }
}
