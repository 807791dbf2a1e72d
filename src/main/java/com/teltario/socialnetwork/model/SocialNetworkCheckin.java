package com.teltario.socialnetwork.model;

public class SocialNetworkCheckin extends SocialNetworkObject {

    
    /**
     * Every check-in is tagged with source bit 1, the Facebook source.
     */
    public SocialNetworkCheckin() {
        // Facebook
        mSource = 1;
    }

    protected String mAuthorId;
    protected String mId;
    protected long mCreatedTime;
    protected SocialNetworkPage mPage;
    protected boolean mIsCreatedTimeOverrided;

    public void setAuthorId(String authorId) {
        mAuthorId = authorId;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
        mIsCreatedTimeOverrided = true;
    }

    public void setPage(SocialNetworkPage page) {
        mPage = page;
    }

    public String getId() {
        return mId;
    }

    public String getAuthorId() {
        return mAuthorId;
    }

    public boolean isCreatedTimeOverrided() {
        return mIsCreatedTimeOverrided;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public SocialNetworkPage getPage() {
        return mPage;
    }
}
