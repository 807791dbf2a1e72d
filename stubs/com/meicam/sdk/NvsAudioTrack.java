// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

public class NvsAudioTrack extends NvsTrack {

    public NvsAudioClip appendClip(String filePath) {
        long duration = NvsClip.probeDuration(filePath);
        if (duration <= 0) {
            return null;
        }
        return add(mClips.size(), new NvsAudioClip(filePath, duration));
    }

    /** Appends the part trimIn..trimOut (microseconds) of an audio file. */
    public NvsAudioClip appendClip(String filePath, long trimIn, long trimOut) {
        NvsAudioClip clip = new NvsAudioClip(filePath, trimOut);
        clip.mTrimIn = trimIn;
        clip.mTrimOut = trimOut;
        return add(mClips.size(), clip);
    }

    public NvsAudioClip getClipByIndex(int clipIndex) {
        if (clipIndex < 0 || clipIndex >= mClips.size()) {
            return null;
        }
        return (NvsAudioClip) mClips.get(clipIndex);
    }
}
