/*
 * Plain mutable holder for one photo tag: the photo id, user id, user name and x and y
 * coordinates, each set and read through its own accessor with no checks.
 */
package com.teltario.socialnetwork.data;

/**
 * A person tagged on a photo, as an engine reads it.
 */
public class SNSPhotoTag {
    protected String mPhotoId;
    protected String mUserId;
    protected String mUserName;
    /**
     * Coordinates are stored as given; a tag whose coordinates are never set keeps 0 for them.
     */
    protected float mXcoord;
    protected float mYcoord;

    public String getPhotoId() {
        return mPhotoId;
    }

    public void setPhotoId(String photoId) {
        mPhotoId = photoId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public float getXcoord() {
        return mXcoord;
    }

    public void setXcoord(float xcoord) {
        mXcoord = xcoord;
    }

    public float getYcoord() {
        return mYcoord;
    }

    public void setYcoord(float ycoord) {
        mYcoord = ycoord;
    }
}
