/*
 * Media item for videos: the constructor fixes the inherited type to VIDEO, and length is
 * read-only here.
 */
package com.teltario.socialnetwork.data;

import com.teltario.socialnetwork.common.MEDIA_TYPE;

public class SNSVideo extends SNSMedia {
	private float mLength;

	public SNSVideo() {
		mType = MEDIA_TYPE.VIDEO;
	}

	public float getLength() {
		return mLength;
	}



}
