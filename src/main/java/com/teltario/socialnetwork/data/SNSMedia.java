/*
 * Holds one media item's ids, URLs, name, description, times, counts, type and size as mutable
 * fields with setters and getters. Unset numbers use sentinels: position, width and height start
 * at -1, the counts start at 0, the type starts at MEDIA_TYPE.UNKNOW and the MIME type at null.
 * The created and modified times stay as raw longs and are not wrapped in Date objects.
 */
package com.teltario.socialnetwork.data;

import com.teltario.socialnetwork.common.MEDIA_TYPE;

public class SNSMedia {

	protected String mPostFromId;
	protected String mMediaId;
	protected String mAlbumId;
	protected String mThumbnailUrl;
	protected String mSourceUrl;
	protected String mName;
	protected String mDescription;
	protected long mModifiedTime;
	protected long mCreatedTime;
	protected int mSource;
	/**
	 * Starts at -1 so an unset position can be told apart from a real index 0.
	 */
	protected int mPosition = -1;
	protected int mCommentNum = 0;
	protected int mVoteCount = 0;
	protected MEDIA_TYPE mType = MEDIA_TYPE.UNKNOW;
	protected String mMimeType = null;
	/**
	 * Width and height stay -1 until setWidth or setHeight is called, which separates an unknown
	 * size from a real zero.
	 */
	protected int mWidth = -1;
	protected int mHeight = -1;

	public void setSource(int source) {
		mSource = source;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public String getMediaId() {
		return mMediaId;
	}

	public void setMediaId(String photoId) {
		mMediaId = photoId;
	}

	public String getAlbumId() {
		return mAlbumId;
	}

	public void setAlbumId(String albumId) {
		mAlbumId = albumId;
	}

	/**
	 * Despite the Photo prefix, these accessors read and write mPostFromId for every media item.
	 */
	public String getPhotoFromId() {
		return mPostFromId;
	}

	public void setPhotoFromId(String photoFromId) {
		mPostFromId = photoFromId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String photoName) {
		mName = photoName;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		mThumbnailUrl = thumbnailUrl;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public String getSourceUrl() {
		return mSourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		mSourceUrl = sourceUrl;
	}

	public long getCreatedTime() {
		return mCreatedTime;
	}

	public void setCreatedTime(long createdTime) {
		mCreatedTime = createdTime;
	}

	public long getModifiedTime() {
		return mModifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		mModifiedTime = modifiedTime;
	}

	public int getCommentsCount() {
		return mCommentNum;
	}

	public void setCommentsCount(int count) {
		mCommentNum = count;
	}

	public void setType(MEDIA_TYPE type) {
		mType = type;
	}

	public String getMimeType(){
		return mMimeType;
	}
	
	public void setMimeType(String mimeType){
		mMimeType = mimeType;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	public int getWidth(){
		return mWidth;
	}
	
	public void setWidth(int width) {
		mWidth = width;
	}
	
	public int getHeight() {
		return mHeight;
	}
	public void setHeight(int height) {
		mHeight = height;
	}
	
}
