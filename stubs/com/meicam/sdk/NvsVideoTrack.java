// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

import java.util.HashMap;
import java.util.Map;

public class NvsVideoTrack extends NvsTrack {
    private final Map<NvsClip, NvsVideoTransition> mTransitions = new HashMap<>();

    /** Appends a video or image file; a file that can't be read gives null. */
    public NvsVideoClip appendClip(String filePath) {
        long duration = NvsClip.probeDuration(filePath);
        if (duration <= 0) {
            return null;
        }
        return add(mClips.size(), new NvsVideoClip(filePath, duration));
    }

    public NvsVideoClip getClipByIndex(int clipIndex) {
        if (clipIndex < 0 || clipIndex >= mClips.size()) {
            return null;
        }
        return (NvsVideoClip) mClips.get(clipIndex);
    }

    public NvsVideoClip insertClip(String filePath, int clipIndex) {
        long duration = NvsClip.probeDuration(filePath);
        if (duration <= 0) {
            return null;
        }
        return add(Math.max(0, Math.min(clipIndex, mClips.size())), new NvsVideoClip(filePath, duration));
    }

    @Override
    public boolean removeAllClips() {
        mTransitions.clear();
        return super.removeAllClips();
    }

    /** An empty name removes the transition after the clip. */
    public NvsVideoTransition setBuiltinTransition(int srcClipIndex, String transitionName) {
        if (srcClipIndex < 0 || srcClipIndex >= mClips.size() - 1) {
            return null;
        }
        NvsClip clip = mClips.get(srcClipIndex);
        if (transitionName == null || transitionName.isEmpty()) {
            mTransitions.remove(clip);
            return null;
        }
        NvsVideoTransition transition = new NvsVideoTransition(null);
        mTransitions.put(clip, transition);
        return transition;
    }

    /** Only an installed package can be set. */
    public NvsVideoTransition setPackagedTransition(int srcClipIndex, String packageId) {
        if (srcClipIndex < 0 || srcClipIndex >= mClips.size() - 1) {
            return null;
        }
        NvsStreamingContext context = NvsStreamingContext.getInstance();
        if (packageId == null || context == null || !context.getAssetPackageManager().isInstalled(packageId)) {
            return null;
        }
        NvsVideoTransition transition = new NvsVideoTransition(packageId);
        mTransitions.put(mClips.get(srcClipIndex), transition);
        return transition;
    }

    public NvsVideoTransition getTransitionBySourceClipIndex(int srcClipIndex) {
        if (srcClipIndex < 0 || srcClipIndex >= mClips.size() - 1) {
            return null;
        }
        return mTransitions.get(mClips.get(srcClipIndex));
    }
}
