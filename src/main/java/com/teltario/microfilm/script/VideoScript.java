/*
 * A script tied to a video template. It counts as initial from construction, without InitialTheme
 * having run, and keeps the latest template whose theme id differs from the one it holds.
 */
package com.teltario.microfilm.script;

import android.app.Activity;

import com.teltario.microfilm.script.video.VideoShow;

public class VideoScript extends BasicScript {
    private VideoShow mVideoTemplate = null;
    private long mVideoShowId = 123100001L;
    private long mVideoThemeID = -1;

    public VideoScript(Activity ac) {
        super(ac);
        mIsInitial = true;
    }

    public void setVideoInfo(VideoShow templete) {
        // Null is ignored, and a template with the current theme id leaves the stored template in
        // place; since the id starts at -1, the first template is taken unless its id is also -1.
        if (templete != null && mVideoThemeID != templete.getVideoThemeId()) {
            mVideoThemeID = templete.getVideoThemeId();
            mVideoTemplate = templete;
        }
    }

    public VideoShow getVideoTemplate() {
        return mVideoTemplate;
    }
}
