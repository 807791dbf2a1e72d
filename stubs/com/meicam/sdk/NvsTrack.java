// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

/** A track: its clips laid end to end from 0, and its volume. */
public class NvsTrack {
    final List<NvsClip> mClips = new ArrayList<>();
    private NvsVolume mVolume = new NvsVolume(1, 1);

    void layout() {
        long pos = 0;
        for (NvsClip clip : mClips) {
            clip.mInPoint = pos;
            pos = clip.getOutPoint();
        }
    }

    <T extends NvsClip> T add(int index, T clip) {
        clip.mTrack = this;
        mClips.add(index, clip);
        layout();
        return clip;
    }

    public int getClipCount() {
        return mClips.size();
    }

    public long getDuration() {
        return mClips.isEmpty() ? 0 : mClips.get(mClips.size() - 1).getOutPoint();
    }

    public boolean removeClip(int clipIndex, boolean keepSpace) {
        if (clipIndex < 0 || clipIndex >= mClips.size()) {
            return false;
        }
        mClips.remove(clipIndex);
        layout();
        return true;
    }

    public boolean removeAllClips() {
        mClips.clear();
        return true;
    }

    public boolean moveClip(int clipIndex, int destClipIndex) {
        if (clipIndex < 0 || clipIndex >= mClips.size() || destClipIndex < 0 || destClipIndex >= mClips.size()) {
            return false;
        }
        mClips.add(destClipIndex, mClips.remove(clipIndex));
        layout();
        return true;
    }

    public void setVolumeGain(float leftVolumeGain, float rightVolumeGain) {
        mVolume = new NvsVolume(leftVolumeGain, rightVolumeGain);
    }

    public NvsVolume getVolumeGain() {
        return new NvsVolume(mVolume.leftVolume, mVolume.rightVolume);
    }
}
