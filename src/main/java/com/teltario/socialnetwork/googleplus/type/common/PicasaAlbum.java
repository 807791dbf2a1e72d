/*
 * Adds a cover URI, an album type and a list of Buzz album ids to the shared SNSAlbum fields.
 */
package com.teltario.socialnetwork.googleplus.type.common;

import com.teltario.socialnetwork.data.SNSAlbum;

import java.util.List;

public class PicasaAlbum extends SNSAlbum {
    private String mAlbumCoverUri;
    private String mAlbumType;
    private List<String> mBuzzAlbumIds = null;

    public void setAlbumCoverUri(String albumCoverUri) {
        mAlbumCoverUri = albumCoverUri;
    }

    public String getAlbumType() {
        return mAlbumType;
    }

    public void setAlbumType(String albumType) {
        mAlbumType = albumType;
    }
    public List<String> getBuzzAlbumIds() {
        return mBuzzAlbumIds;
    }

    /**
     * Keeps the caller's list itself rather than a copy; getBuzzAlbumIds returns null until this
     * is called.
     */
    public void setBuzzAlbumIds(List<String> mBuzzAlbumIds) {
        this.mBuzzAlbumIds = mBuzzAlbumIds;
    }
}
