/*
 * Specialises the media holder for images: the constructor sets the type to MEDIA_TYPE.IMAGE, and
 * the class adds an object id, a cover flag and a screennail URL.
 */
package com.teltario.socialnetwork.data;

import com.teltario.socialnetwork.common.MEDIA_TYPE;

public class SNSPhoto extends SNSMedia {

	protected String mObjectId;
	protected boolean mIsPhotoCover = false;
	protected String mScreennailUrl;

	public SNSPhoto() {
		this.mType = MEDIA_TYPE.IMAGE;
	}

	/**
	 * These overrides behave exactly like the SNSMedia methods they replace.
	 */
	public void setSource(int source) {
		mSource = source;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public String getObjectId() {
		return mObjectId;
	}

	public void setObjectId(String photoId) {
		mObjectId = photoId;
	}

	public void setScreennailUrl(String url) {
		mScreennailUrl = url;
	}
}
