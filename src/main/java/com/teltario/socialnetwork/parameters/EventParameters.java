package com.teltario.socialnetwork.parameters;

/**
 * Event request arguments: the event id and the user who views it.
 */
public class EventParameters {
    private String mId;
    private String mViewerId;

    public EventParameters(String id, String viewerId) {
        mId = id;
        mViewerId = viewerId;
    }

    public String getId() {
        return mId;
    }

    public String getViewerId() {
        return mViewerId;
    }
}
