/*
 * Mirrors PicasaPhoto for videos: extends SNSVideo with a true album id and maps MIME types
 * through MIME_TYPE.
 */
package com.teltario.socialnetwork.googleplus.type.common;

import com.teltario.socialnetwork.common.MIME_TYPE;
import com.teltario.socialnetwork.data.SNSVideo;

public class PicasaVideo extends SNSVideo {
    private String mTrueAlbumId;

    @Override
    public void setMimeType(String mimeType) {
        // When the lookup returns null the raw string is stored; otherwise the mapped string is
        // stored.
        String tempMimeType = MIME_TYPE.getMimeType(mimeType);
        if (tempMimeType == null) {
            mMimeType = mimeType;
        } else {
            mMimeType = tempMimeType.toString();
        }
    }

    public String getTrueAlbumId() {
        return mTrueAlbumId;
    }

    public void setTrueAlbumId(String mAlbumId) {
        this.mTrueAlbumId = mAlbumId;
    }
}
