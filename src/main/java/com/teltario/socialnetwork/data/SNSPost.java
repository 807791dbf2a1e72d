/*
 * Base record for a post, holding an id, poster fields, a type, and created and update times.
 */
package com.teltario.socialnetwork.data;

import java.util.Date;

public class SNSPost {

	public boolean needForceChangeData = false;

	protected String mPostId;
	protected String mPosterId;
	protected String mPosterName;
	protected String mProfileImageUrl;
	/**
	 * Defaults to status until setType changes it.
	 */
	protected String mType = "status";
	/**
	 * Both times start at the moment of construction, so an unset time reads as the creation of
	 * the object, not null or epoch zero.
	 */
	protected Date mCreatedTime = new Date();
	protected Date mUpdateTime = new Date();

	public String getPostId() {
		return mPostId;
	}

	public void setPostId(String id) {
		mPostId = id;
	}

	public String getPosterId() {
		return mPosterId;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getType() {
		return mType;
	}

	public void setCreatedTime(long time) {
		mCreatedTime = new Date(time);
	}

	public Date getCreatedTime() {
		return mCreatedTime;
	}

	public void setUpdateTime(long time) {
		mUpdateTime = new Date(time);
	}
}
