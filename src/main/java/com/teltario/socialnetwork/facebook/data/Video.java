/*
 * Facebook video with a like count and a comment flag. The constructor sets source 0 and the
 * "video/mpeg4" MIME type, and neither field has a setter here.
 */
package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.common.MIME_TYPE;
import com.teltario.socialnetwork.data.SNSVideo;

public class Video extends SNSVideo{

	private int mLikeCount = 0;
	private boolean mCanComment = true;

	public Video() {
		mSource = 0;
		mMimeType = MIME_TYPE.getMimeType("video/mpeg4");
	}

	public int getLikeCount() {
		return mLikeCount;
	}

	public boolean getCanComment() {
		return mCanComment;
	}

}
