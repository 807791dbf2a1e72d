/*
 * Mutable holder for comment request fields: every string starts as null through
 * ParameterConstants and every int at -1, and values are filled in through setters after the
 * no-argument constructor.
 */
package com.teltario.socialnetwork.parameters;

public class CommentParameters {
    private String mAccountId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mAlbumId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mSpecialAlbumId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mObjectId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private int mIdType = -1;
    private String mCid = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mMessage = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;

    private String mReceiverName = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;

    // for query comment list
    private int mTotalCount = -1;
    private int mQuantity = -1;
    private int mOffset = -1;

    private int mRRPostType = -1;

    /**
     * All defaults come from the field initializers, so a new int field left without one would
     * start at 0, not -1.
     */
    public CommentParameters() {
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAlbumId(String albumId) {
        mAlbumId = albumId;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    /**
     * Writes only mSpecialAlbumId despite the parameter name; mAlbumId is set separately through
     * setAlbumId.
     */
    public void setSpecialAlbumId(String albumId) {
        mSpecialAlbumId = albumId;
    }

    public String getSpecialAlbumId() {
        return mSpecialAlbumId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    /**
     * Stores into mCid, which is distinct from mId written by setId.
     */
    public void setCommentId(String id) {
        mCid = id;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Total count and offset stay -1 until set; both are plain ints with no range check.
     */
    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setIdType(int idType) {
        mIdType = idType;
    }

    public int getIdType() {
        return mIdType;
    }

    public void setRRPostType(int type) {
        mRRPostType = type;
    }

}
