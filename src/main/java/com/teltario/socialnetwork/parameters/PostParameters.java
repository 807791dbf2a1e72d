/*
 * Holds the fields of a post request; ids and message default to null through ParameterConstants,
 * while post type, visibility and the privacy and option fields start with fixed values.
 */
package com.teltario.socialnetwork.parameters;

import java.util.Collection;

public class PostParameters {
    /**
     * Used as the post type until setPostType replaces it.
     */
    private int mPostType = 17;
    private String mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mAlbumId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mPhotoId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mMessage = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mUrl = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mLocalPictureUrl = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mPostId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private boolean mIsLike = false;
    /**
     * Starts at CONNECTIONS_ONLY.
     */
    private VisibilityFlag mVisibility = VisibilityFlag.CONNECTIONS_ONLY;

    /**
     * A public field read and written directly rather than through accessors; starts as an empty
     * string.
     */
    public String mTitle = "";
    /**
     * Nothing in this class sets it, so getTags returns null unless the field is assigned another
     * way, and callers must handle null.
     */
    private Collection<String> mTags = null;
    /**
     * Public defaults to true while friend and family default to false.
     */
    private boolean mIsPublic = true;
    private boolean mIsFriend = false;
    private boolean mIsFamily = false;
    /**
     * These strings default to an empty string, not null like the ids, so a null check will not
     * find them unset.
     */
    private String mSafetyLevel = "";
    private String mContentType = "";

    private String mHidden = "";

    private boolean mIsAsync = false;

    public PostParameters() {
    }

    public void setPostType(int postType) {
        mPostType = postType;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setLocalPictureUrl(String url) {
        mLocalPictureUrl = url;
    }

    public String getLocalPictureUrl() {
        return mLocalPictureUrl;
    }

    public void setPostId(String postId) {
        mPostId = postId;
    }

    public String getPostId() {
        return mPostId;
    }

    /**
     * Returns the stored collection itself, so changes made through it affect this object.
     */
    public Collection<String> getTags(){
        return mTags;
    }

    public boolean isPublic(){
        return mIsPublic;
    }

    public boolean isFriend(){
        return mIsFriend;
    }

    public boolean isFamily(){
        return mIsFamily;
    }

    public String getSafetyLevel(){
        return mSafetyLevel;
    }

    public String getContentType(){
        return mContentType;
    }

    public String getHidden(){
        return mHidden;
    }

    public boolean isAsync(){
        return mIsAsync;
    }
}
