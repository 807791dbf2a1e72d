// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

public class NvsAudioClip extends NvsClip {
    private long mFadeOutDuration;

    NvsAudioClip(String filePath, long fileDuration) {
        super(filePath, fileDuration);
    }

    public void setFadeOutDuration(long duration) {
        mFadeOutDuration = duration;
    }

    public long getFadeOutDuration() {
        return mFadeOutDuration;
    }
}
