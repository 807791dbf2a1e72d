/*
 * Holds the target of a like or unlike action: an id, its id type and whether it is a like.
 */
package com.teltario.socialnetwork.parameters;

public class LikeParameters {
    private String mId;
    private int mIdType;
    private boolean mIsLike;
    private String mUserId;
    private String mComment;

    public LikeParameters() {
        mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        mIdType = -1;
        mIsLike = false;
        mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        mComment = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    }

    public LikeParameters(String id, int idType, boolean isLike) {
        // Chaining first leaves mUserId and mComment null; only id, id type and the like flag come
        // from the arguments.
        this();
        mId = id;
        mIdType = idType;
        mIsLike = isLike;
    }

    /**
     * The id is the only field changeable after construction.
     */
    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public int getIdType() {
        return mIdType;
    }

    public boolean getIsLike() {
        return mIsLike;
    }
}
