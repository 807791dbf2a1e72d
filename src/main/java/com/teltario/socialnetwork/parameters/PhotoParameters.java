/*
 * Holds photo request fields such as ids, account, paging and id type; strings start as null
 * through ParameterConstants and ints at -1 from the field initializers.
 */
package com.teltario.socialnetwork.parameters;

public class PhotoParameters {
    private String mAccountId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mId2 = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mSpecialAlbumId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private int mIdType = -1;
    private int mOffset = -1;
    private int mLimit = -1;
    private String mPassword = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;

    public PhotoParameters() {
    }

    /**
     * Limit comes before offset in the argument list, e.g. new PhotoParameters("p1", 2, 20, 40)
     * stores limit 20 and offset 40.
     */
    public PhotoParameters(String id, int idType, int limit, int offset) {
        this();
        mId = id;
        mIdType = idType;
        mLimit = limit;
        mOffset = offset;
    }

    public PhotoParameters(String accountId, String id, int idType, int limit, int offset) {
        // Runs the four-argument constructor first, then sets the account id; every other field
        // keeps its initializer default.
        this(id, idType, limit, offset);
        mAccountId = accountId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String id) {
        mAccountId = id;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    /**
     * mId2 is independent of mId; setting one leaves the other unchanged.
     */
    public void setId2(String id) {
        mId2 = id;
    }

    public String getId2() {
        return mId2;
    }

    public void setSpecialAlbumId(String id) {
        mSpecialAlbumId = id;
    }

    public String getSpecialAlbumId() {
        return mSpecialAlbumId;
    }

    public void setIdType(int type) {
        mIdType = type;
    }

    public int getIdType() {
        return mIdType;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
