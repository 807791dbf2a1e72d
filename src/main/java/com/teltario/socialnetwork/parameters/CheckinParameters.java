/*
 * Holds a check-in's message, place, tagged user ids and timestamp for SDK calls.
 */
package com.teltario.socialnetwork.parameters;

public class CheckinParameters {
    private String mMessage;
    private String mPlaceId;
    private String[] mUserIds;
    private long mTimestamp;

    public CheckinParameters() {
        mMessage = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        mPlaceId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        // An empty array rather than null, so callers of getUserIds can iterate without a null
        // check after the no-argument constructor.
        mUserIds = new String[0];
        mTimestamp = 0;
    }

    /**
     * This constructor does not chain: mTimestamp keeps Java's default 0, matching the other
     * constructor, and the array is stored by reference, so later changes by the caller show
     * through getUserIds.
     */
    public CheckinParameters(String message, String placeId, String[] userIds) {
        mMessage = message;
        mPlaceId = placeId;
        mUserIds = userIds;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public String[] getUserIds() {
        return mUserIds;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

}
