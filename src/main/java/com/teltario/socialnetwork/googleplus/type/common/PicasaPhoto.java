/*
 * Extends SNSPhoto with a true album id and maps MIME types through MIME_TYPE.
 */
package com.teltario.socialnetwork.googleplus.type.common;

import com.teltario.socialnetwork.common.MIME_TYPE;
import com.teltario.socialnetwork.data.SNSPhoto;

public class PicasaPhoto extends SNSPhoto {
    private String mTrueAlbumId;

    @Override
    public void setMimeType(String mimeType) {
        // A null lookup from MIME_TYPE.getMimeType keeps the raw string, so an unmapped type is
        // stored as given.
        String tempMimeType = MIME_TYPE.getMimeType(mimeType);
        if (tempMimeType == null) {
            mMimeType = mimeType;
        } else {
            mMimeType = tempMimeType;
        }
    }

    public String getTrueAlbumId() {
        return mTrueAlbumId;
    }

    public void setTrueAlbumId(String mAlbumId) {
        this.mTrueAlbumId = mAlbumId;
    }
}
