/*
 * Holds stream query fields: type, id and id type, per-network flags, a time or id window, and
 * paging by offset and quantity.
 */
package com.teltario.socialnetwork.parameters;

public class StreamParameters {
    private int mStreamType;
    private String mId;
    private int mIdType;

    private boolean mRetweet;
    private boolean mMute;

    private boolean mReplurk;

    private long mBeginTime;
    private long mEndTime;

    private String mBeginId;
    private String mEndId;

    private int mOffset;  // how many items you want to skip
    private int mQuantity;  // the total count of items you want to get

    // for linkedin case
    private String mLinkedinType;
    private String mUserId;
    private String mUsername;

    /**
     * Numbers start at -1, strings at null and flags at false; the seven-argument constructor runs
     * this first, so fields it does not take keep these values.
     */
    public StreamParameters() {
        mStreamType = -1;
        mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        mIdType = -1;

        mRetweet = false;
        mMute = false;
        mReplurk = false;

        mBeginTime = -1;
        mEndTime = -1;

        mBeginId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        mEndId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;

        mOffset = -1;
        mQuantity = -1;

        // for linkedin case
        mLinkedinType = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        mUsername = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    }

    /**
     * Time and paging arguments come in the same order as setTimeParameters, e.g. (2, "42", 1,
     * 1000L, 2000L, 0, 20) stores begin time 1000, end time 2000, offset 0 and quantity 20.
     */
    public StreamParameters(int streamType, String id, int idType, long beginTime, long endTime, int offset, int quantity) {
        this();
        mStreamType = streamType;
        mId = id;
        mIdType = idType;
        mBeginTime = beginTime;
        mEndTime = endTime;
        mOffset = offset;
        mQuantity = quantity;
    }

    public void setStreamType(int type) {
        mStreamType = type;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setIdType(int type) {
        mIdType = type;
    }

    /**
     * Overwrites all four time and paging fields at once; none of them has its own setter, so
     * changing one means passing the other three again.
     */
    public void setTimeParameters(long beginTime, long endTime, int offset, int quantity){
        mBeginTime = beginTime;
        mEndTime = endTime;
        mOffset = offset;
        mQuantity = quantity;
    }

    public long getBeginTime(){
        return mBeginTime;
    }

    public long getEndTime(){
        return mEndTime;
    }

    public int getQuantity(){
        return mQuantity;
    }

    public String getBeginId() {
        return mBeginId;
    }

    public String getEndId() {
        return mEndId;
    }

    /**
     * Mute and replurk flags start false and change only through their setters.
     */
    public boolean isMute() {
        return mMute;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public boolean isReplurk() {
        return mReplurk;
    }

    public void setReplurk(boolean replurk) {
        mReplurk = replurk;
    }
}
