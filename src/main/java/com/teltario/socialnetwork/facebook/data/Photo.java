/*
 * Facebook photo with like and permission flags. The constructor sets source 0 and the "image/jpg"
 * MIME type.
 */
package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.common.MIME_TYPE;
import com.teltario.socialnetwork.data.SNSPhoto;

public class Photo extends SNSPhoto {

	private int mLikeNum = 0;
	/**
	 * Public and read through getPhotoUserLikes. The like count and the can-like and can-comment
	 * flags have no setters here, so in this class they keep 0 and true.
	 */
	public boolean mIsUserLike = false;
	private boolean mCanLike = true;
	private boolean mCanComment = true;
	
	public Photo() {
		mSource = 0;
		mMimeType = MIME_TYPE.getMimeType("image/jpg");
		
	}

	public int getPhotoLikesCount() {
		return mLikeNum;
	}

	public boolean getPhotoUserLikes() {
		return mIsUserLike;
	}
	
	public boolean getCanLike(){
		return mCanLike;
	}
	public boolean getCanComment() {
		return mCanComment;
	}
	
	
	
	
}
