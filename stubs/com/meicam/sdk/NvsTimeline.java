// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

public class NvsTimeline {
    private final NvsVideoResolution mVideoRes;
    private final NvsRational mFps;
    private final NvsAudioResolution mAudioRes;
    private final List<NvsVideoTrack> mVideoTracks = new ArrayList<>();
    private final List<NvsAudioTrack> mAudioTracks = new ArrayList<>();
    private final List<NvsTimelineVideoFx> mVideoFx = new ArrayList<>();
    private String mThemeId;
    private String mThemeTitleText = "";
    private NvsVolume mThemeMusicVolume = new NvsVolume(1, 1);

    NvsTimeline(NvsVideoResolution videoRes, NvsRational fps, NvsAudioResolution audioRes) {
        mVideoRes = videoRes;
        mFps = fps;
        mAudioRes = audioRes;
    }

    public NvsVideoTrack appendVideoTrack() {
        NvsVideoTrack track = new NvsVideoTrack();
        mVideoTracks.add(track);
        return track;
    }

    public NvsAudioTrack appendAudioTrack() {
        NvsAudioTrack track = new NvsAudioTrack();
        mAudioTracks.add(track);
        return track;
    }

    public NvsVideoTrack getVideoTrackByIndex(int index) {
        return index >= 0 && index < mVideoTracks.size() ? mVideoTracks.get(index) : null;
    }

    public NvsAudioTrack getAudioTrackByIndex(int index) {
        return index >= 0 && index < mAudioTracks.size() ? mAudioTracks.get(index) : null;
    }

    /** The length of the longest video track, in microseconds. */
    public long getDuration() {
        long duration = 0;
        for (NvsVideoTrack track : mVideoTracks) {
            duration = Math.max(duration, track.getDuration());
        }
        return duration;
    }

    public NvsVideoResolution getVideoRes() {
        return mVideoRes;
    }

    public NvsRational getVideoFps() {
        return mFps;
    }

    public NvsAudioResolution getAudioRes() {
        return mAudioRes;
    }

    public boolean changeVideoSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        mVideoRes.imageWidth = width;
        mVideoRes.imageHeight = height;
        return true;
    }

    /** Only an installed theme package can be applied. */
    public boolean applyTheme(String themeId) {
        // Only the id is recorded; no title or trailer clip, caption or music is added to the
        // tracks, as the SDK's themes do.
        NvsStreamingContext context = NvsStreamingContext.getInstance();
        if (themeId == null || context == null || !context.getAssetPackageManager().isInstalled(themeId)) {
            return false;
        }
        mThemeId = themeId;
        return true;
    }

    public void removeCurrentTheme() {
        mThemeId = null;
    }

    public String getCurrentThemeId() {
        return mThemeId;
    }

    public void setThemeTitleCaptionText(String text) {
        mThemeTitleText = text;
    }

    /** The theme's title caption while a theme is applied, else null. */
    public NvsTimelineCaption getFirstCaption() {
        // Builds a new caption from the stored title text on each call, and never returns anything
        // but the theme title, unlike the SDK.
        return mThemeId == null ? null : new NvsTimelineCaption(mThemeTitleText, 1);
    }

    public void setThemeMusicVolumeGain(float leftVolumeGain, float rightVolumeGain) {
        mThemeMusicVolume = new NvsVolume(leftVolumeGain, rightVolumeGain);
    }

    public NvsVolume getThemeMusicVolumeGain() {
        return new NvsVolume(mThemeMusicVolume.leftVolume, mThemeMusicVolume.rightVolume);
    }

    /** Only an installed package can be added. */
    public NvsTimelineVideoFx addPackagedTimelineVideoFx(long inPoint, long duration, String packageId) {
        NvsStreamingContext context = NvsStreamingContext.getInstance();
        if (packageId == null || context == null || !context.getAssetPackageManager().isInstalled(packageId)) {
            return null;
        }
        NvsTimelineVideoFx fx = new NvsTimelineVideoFx(inPoint, duration, packageId);
        mVideoFx.add(fx);
        return fx;
    }

    /**
     * Always returns null, where the SDK returns the effect that follows the removed one.
     */
    public NvsTimelineVideoFx removeTimelineVideoFx(NvsTimelineVideoFx fx) {
        mVideoFx.remove(fx);
        return null;
    }
}
