/*
 * Holds album fields for SDK calls; each starts as
 * ParameterConstants.PARAMETER_WITH_NO_USE_STRING, which is null, until a constructor or setter
 * replaces it.
 */
package com.teltario.socialnetwork.parameters;

public class AlbumParameters {
    private String mAlbumId;
    private String mUserId;
    private String mAlbumName;
    private String mMessage;
    private String mPrimaryPhotoId;

    public AlbumParameters() {
        mAlbumId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        mAlbumName = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        mMessage = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
        mPrimaryPhotoId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    }

    public AlbumParameters(String albumName, String message) {
        // Chaining first leaves the album, user and primary-photo ids null while name and message
        // take the arguments.
        this();
        mAlbumName = albumName;
        mMessage = message;
    }

    /**
     * User id and album id are the only fields changeable after construction; name and message are
     * fixed by the constructor.
     */
    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getName() {
        return mAlbumName;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setAlbumId(String albumId) {
        mAlbumId = albumId;
    }

    public String getAlbumId() {
        return mAlbumId;
    }
}
