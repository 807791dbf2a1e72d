/*
 * Holds one comment's id, text, author and source id. The creation time can be set from epoch
 * milliseconds, which builds a new Date, or from an existing Date, which is stored as given.
 */
package com.teltario.socialnetwork.data;

import java.util.Date;

public class SNSComment {

	protected String mCommentId;
	protected Date mCreatedTime;
	protected String mMessage;
	protected SNSUser mCommentFrom;
	protected String mSourceId;

	public String getCommentId() {
		return mCommentId;
	}

	public void setCommentId(String commentId) {
		mCommentId = commentId;
	}

	public Date getCommentCreatedTime() {
		return mCreatedTime;
	}

	public void setCommentCreatedTime(long time) {
		mCreatedTime = new Date(time);
	}

	public void setCommentCreatedTime(Date time) {
		mCreatedTime = time;
	}

	public String getCommentMessage() {
		return mMessage;
	}

	public void setCommentMessage(String message) {
		mMessage = message;
	}

	public SNSUser getCommentFrom() {
		return mCommentFrom;
	}

	public void setCommentFrom(SNSUser from) {
		mCommentFrom = from;
	}

	public String getSourceId() {
		return mSourceId;
	}

	public void setSourceId(String sourceId) {
		mSourceId = sourceId;
	}

    /**
     * Reads the same field as getCommentMessage, and getCreatedTime below likewise returns the
     * same Date as getCommentCreatedTime.
     */
    public String getMessage() {
        return mMessage;
    }

    public Date getCreatedTime() {
        return mCreatedTime;
    }
}
