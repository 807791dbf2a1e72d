/*
 * A one-layer video show that plays the video chosen in the video editor, with a bundled drawable
 * as its theme thumbnail.
 */
package com.teltario.microfilm.script.video;

import android.content.Context;

import com.teltario.gallery.R;

public class None extends VideoShow {

    public None(Context context) {
        super(context, 0);

        mThemeIcon.IsResources = true;
        mThemeIcon.ThumbNailResources = R.drawable.zxc_video_show_icon_none;

        init();
    }

    @Override
    public void initSrcTexture() {
        // for user video which is videoeditor's chosen video
        mUserVideoSrcIndex = addVideoSrcTexture(0, "user video path", 0, 0, 0, false, true, false, 0);
    }

    /**
     * Reads the index stored by initSrcTexture, so that source must already have been added.
     */
    @Override
    public void initVideoLayer() {
        // user video layer
        addVideoLayer(0, mUserVideoSrcIndex);
    }
}
