/*
 * Facebook comment with a like count and like flags. The constructor sets the author to an empty
 * User, not liked by me and likable.
 */
package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.data.SNSComment;

public class Comment extends SNSComment{
	
	private int mLikeCount ;
	private boolean mIsMyLike;
	private boolean mCanLike;
	
	public Comment(){
		mIsMyLike = false;
		mCanLike = true;
		mCommentFrom = new User();
	}
	
	
	public int getCommentLikeCount(){
		return mLikeCount; 
	}
	public void setCommentLikeCount(int Count){
		mLikeCount = Count;
	}
	public boolean getCommentIsMyLike(){
		return mIsMyLike;
	}
	public void setCommentIsMyLike(boolean flag ){
		mIsMyLike = flag;
	}
	/**
	 * mCanLike has no setter in this class, so it stays true.
	 */
	public boolean getCanLike(){
		return mCanLike;
	}
	
	
	
	
}
