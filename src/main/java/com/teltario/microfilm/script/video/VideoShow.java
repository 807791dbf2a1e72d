/*
 * Builds a timed render scene for a RenderPlayer from source textures and layers that subclasses
 * declare. init() runs a fixed setup order: transition alphas, the subclass's sources, two
 * background layers for the user video, then the subclass's layers. setPlayer() stores the player
 * and the user's clips and computes the script length. resetScript() then turns the sources into
 * player textures, expanding the user-video placeholder into one overlapping clip per user video,
 * adds the solid, logo and slogan textures, and builds the drawable tree with scale, matrix and
 * alpha keyframes. Between steps it stops if the player was replaced; on success it readies the
 * player and notifies the listener.
 */
package com.teltario.microfilm.script.video;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.gallery.util.SaveVideoFileUtils;
import com.teltario.microfilm.engine.RenderPlayer;
import com.teltario.microfilm.engine.controller.FloatInterpolator;
import com.teltario.microfilm.engine.controller.MatrixController;
import com.teltario.microfilm.engine.controller.TimeController;
import com.teltario.microfilm.engine.drawable.GlDrawable;
import com.teltario.microfilm.engine.drawable.GlDrawableGroup;
import com.teltario.microfilm.engine.drawable.TextureGlDrawable;
import com.teltario.microfilm.engine.filter.GPUFilterUtils;
import com.teltario.microfilm.engine.texture.ImageTexture;
import com.teltario.microfilm.engine.texture.TextTexture;
import com.teltario.microfilm.engine.texture.Texture;
import com.teltario.microfilm.engine.texture.TextureHolder;
import com.teltario.microfilm.engine.texture.VideoTexture;
import com.teltario.microfilm.script.ThemeIcon;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Subclasses implement initSrcTexture and initVideoLayer. setPlayer must run before resetScript,
 * because resetScript reads mUserVideoList, and repeating sources and layers are timed against
 * mScriptTotalTimeMs.
 */
public abstract class VideoShow {
    private static final String TAG = "VideoShow";

    /**
     * A microsecond amount. For keep-the-end clips the stop node is moved this much earlier, and
     * the amount is added back before the next start time is computed.
     */
    private final long KEEP_THE_END_MICRO_SEC = 1000L;

    /**
     * Script length in ms, set by setPlayer. Repeats, end-anchored logo and slogan keyframes, and
     * negative keyframe times are all measured against it.
     */
    private long mScriptTotalTimeMs;
    /**
     * Player texture index of the solid image that solid-color layers tint with a Solid Color
     * filter.
     */
    private int mSolidTextureIndex;
    protected ThemeIcon mThemeIcon = new ThemeIcon();
    /**
     * 0 adds no logo or slogan texture; 2, 3 and 4 pick one colored logo asset, and any other
     * nonzero value picks the remaining one.
     */
    protected int mAsusLogoColorType;
    protected int mAsusSloganColor = Color.WHITE;
    protected int mAsusSloganFontSize = 55;
    protected long mAsusSloganTypeface = 5114090135389L;
    protected ArrayList<Integer> mSubtitleSourceTextureIndexList = new ArrayList<Integer>();
    /**
     * Player texture indices of editable text sources, replaced only when a resetScript pass runs
     * to its end.
     */
    private ArrayList<Integer> mSubtitleTextureIndexList;
    private SparseArray<String> mUserCustomSubtitleList = new SparseArray<String>();

    // -99 means the texture has not been added
    private int mAsusLogoTextureIndex = -99;
    private int mAsusSloganTextureIndex = -99;
    public static int outputVideoWidth = 1280;
    public static int outputVideoHeight = 720;
    protected long mThemeId;
    private RenderPlayer mPlayer;
    protected Context mContext;

    /**
     * Script sources, indexed by VideoLayer source indices of 0 and above. Type 1 is image, 2
     * video, 3 text.
     */
    protected ArrayList<SourceTexture> mSrcTextureList = new ArrayList<SourceTexture>();
    /**
     * Background layers first (mBackgroundLayerSize of them), then the subclass's layers in tree
     * order.
     */
    protected ArrayList<VideoLayer> mVideoLayerList = new ArrayList<VideoLayer>();

    private ArrayList<UserVideoInfo> mUserVideoList;
    /**
     * Source index drawn by the background blur layer. initSrcTexture must set it, because init
     * builds the background layers after it.
     */
    protected int mUserVideoSrcIndex;
    protected long mSelfStartCutDurationMs;
    protected long mSelfEndCutDurationMs;
    protected long mUserVideoTransOverDurationMs;
    protected long mTransOverPlayDelayMs;

    /**
     * Number of layers added before initVideoLayer. They are built only inside
     * setupBackgroundDrawable, behind the user video, and the main layer pass in resetScript skips
     * them.
     */
    protected int mBackgroundLayerSize;

    protected UserVideoTransOver mPreTransOver;
    protected UserVideoTransOver mNextTransOver;

    private OnVideoScriptListener mVideoScriptListener;

    public VideoShow(Context context, long themeId) {
        mContext = context;
        mThemeId = themeId;
    }

    /**
     * The order matters. Transition durations exist before sources are added, the background
     * layers get ids 1 and 2 while mBackgroundLayerSize is still 0, and capturing the size before
     * initVideoLayer restarts the later layers' ids at 1.
     */
    protected void init() {
        initVideoTransOver();
        initSrcTexture();
        initUserVideoBackgroundLayer();
        mBackgroundLayerSize = mVideoLayerList.size();
        initVideoLayer();
    }

    public static class UserVideoInfo {
        public String path;
        public int scaleType;
        public float volume;
        public long trimStartTimeMs;
        public long trimEndTimeMs;

        /**
         * Only a readable, non-empty path can count as trimmed. For example, a 10000 ms clip with
         * trim 0..10000 is untrimmed, and 500..10000 is trimmed. If the duration lookup returns
         * -1, the result is false.
         */
        public boolean isTrimmed() {
            if (!TextUtils.isEmpty(path)) {
                long durationMs = SaveVideoFileUtils.retriveVideoDurationMs(path);
                if (durationMs != -1) {
                    if (!(trimStartTimeMs == 0 && trimEndTimeMs == durationMs)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public long getVideoThemeId() {
        return mThemeId;
    }

    /**
     * alphaAtTimeMs holds value,time pairs in the layout that setupLayerMatrix reads.
     */
    public static class UserVideoTransOver {
        public float[] alphaAtTimeMs;
    }

    /**
     * A null clip gives an empty list, so the script length is computed as if no user video
     * existed.
     */
    public void setPlayer(RenderPlayer player, UserVideoInfo videoInfoList) {
        ArrayList<UserVideoInfo> list = new ArrayList<>();
        if (videoInfoList != null) {
            list.add(videoInfoList);
        }
        setPlayer(player, list);
    }

    /**
     * The list is kept, not copied, and resetScript reads it later.
     */
    public void setPlayer(RenderPlayer player, ArrayList<UserVideoInfo> videoInfoList) {
        mPlayer = player;
        mUserVideoList = videoInfoList;
        long userVideoTotalDurationMs = 0;
        for (UserVideoInfo videoInfo : mUserVideoList) {
            userVideoTotalDurationMs += videoInfo.trimEndTimeMs - videoInfo.trimStartTimeMs;
        }
        // Adjacent clips overlap by one transition. For example, cuts of 2000 and 3000 ms, clips
        // of 5000 and 4000 ms and a 1000 ms transition give 2000+3000+9000-1000 = 13000. An empty
        // list subtracts -1 transitions, which adds 1000 ms.
        mScriptTotalTimeMs = mSelfStartCutDurationMs + mSelfEndCutDurationMs + userVideoTotalDurationMs
                - (mUserVideoList.size() - 1) * mUserVideoTransOverDurationMs;
    }

    /**
     * Called after all source textures are added, so the solid, logo and slogan indices come after
     * them in the player's texture list. The logo and slogan indices stay -99 when the color type
     * is 0.
     */
    private void addGeneralTexture(RenderPlayer player) {
        mSolidTextureIndex = addTexture(new ImageTexture(mContext, "VIde0-ShOW/color_green.webp"), player);
        if (mAsusLogoColorType != 0) {
            String assetsName;
            if (mAsusLogoColorType == 2) {
                assetsName = "asus_minimovie_logo_b.webp";
            } else if (mAsusLogoColorType == 3) {
                assetsName = "asus_minimovie_logo_g.webp";
            } else if (mAsusLogoColorType == 4) {
                assetsName = "asus_minimovie_logo_r.webp";
            } else {
                assetsName = "asus_minimovie_logo_w.webp";
            }
            mAsusLogoTextureIndex = addTexture(new ImageTexture(mContext, "VIde0-ShOW/" + assetsName), player);
            String sloganStr = "Your Life Made Awesome";
            mAsusSloganTextureIndex = addTexture(new TextTexture(mContext, sloganStr,
                    0, mAsusSloganColor, mAsusSloganFontSize, mAsusSloganTypeface, 4, 0f,
                    Color.TRANSPARENT, 0f, 0f), player);
        }
    }

    protected void initVideoTransOver() {
        mUserVideoTransOverDurationMs = 1_000;
        mTransOverPlayDelayMs = 0;
        mPreTransOver = new UserVideoTransOver();
        // Fade out from alpha 1 at 0 ms to 0 at the transition end; mNextTransOver below is the
        // matching fade in.
        mPreTransOver.alphaAtTimeMs = new float[] { 1f, 0f, 0f, mUserVideoTransOverDurationMs };
        mNextTransOver = new UserVideoTransOver();
        mNextTransOver.alphaAtTimeMs = new float[] { 0f, 0f, 1f, mUserVideoTransOverDurationMs };
    }

    public abstract void initSrcTexture();

    /**
     * These two layers become the background that setupBackgroundDrawable stacks behind the user
     * video: the user video cropped, under an 0xCC-alpha black overlay.
     */
    protected void initUserVideoBackgroundLayer() {
        // parent -1 is the root layer, source -2 is a solid color
        VideoLayer userVideoBlurLayer = addVideoLayer(-1, mUserVideoSrcIndex);
        userVideoBlurLayer.nickname = "user video blur layer";
        userVideoBlurLayer.scaleType = 1;
        VideoLayer userVideoColorFilterLayer = addVideoLayer(-1, -2);
        userVideoColorFilterLayer.nickname = "color filter";
        userVideoColorFilterLayer.solidColorARGB = 0xCC000000;
    }

    public abstract void initVideoLayer();

    protected int addVideoSrcTexture(long id, String sourcePath, long trimStartTimeMs,
                                     long trimEndTimeMs, long whenTimeVideoPlayMs,
                                     boolean isRepeatVideo, boolean isKeepTheEnd,
                                     boolean isKeepComplete, long repeatVideoDelayMs) {

        // The checks run before anything is added, so a rejected call leaves mSrcTextureList
        // unchanged.
        if (isRepeatVideo && isKeepTheEnd) {
            throw new IllegalArgumentException("\"isRepeat\" and \"isKeepTheEnd\" are both true.");
        }

        if (repeatVideoDelayMs < 0) {
            throw new IllegalArgumentException("repeat delay time < 0");
        }

        if (trimStartTimeMs < 0 || trimEndTimeMs < 0) {
            throw new IllegalArgumentException("trim time < 0");
        } else if (id < 0) {
            throw new IllegalArgumentException("id < 0");
        }

        SourceTexture srcTexture = new SourceTexture();
        srcTexture.whenTimeVideoPlayMs = whenTimeVideoPlayMs;
        srcTexture.type = 2;
        srcTexture.sourcePath = sourcePath;
        // The user-video placeholder keeps the default id; its real clips come from mUserVideoList
        // in resetScript.
        if (!sourcePath.equals("user video path")) {
            srcTexture.id = id;
        }
        srcTexture.isRepeatVideo = isRepeatVideo;
        srcTexture.isKeepTheEnd = isKeepTheEnd;
        srcTexture.isKeepComplete = isKeepComplete;
        srcTexture.repeatVideoDelayMs = repeatVideoDelayMs;
        srcTexture.trimStartTimeMs = trimStartTimeMs;
        srcTexture.trimEndTimeMs = trimEndTimeMs;
        mSrcTextureList.add(srcTexture);
        // The returned list index is the value that layers pass as their source index.
        return mSrcTextureList.size() - 1;
    }

    /**
     * The parent index points into drawableStack, where entry 0 is the renderer root and each
     * later entry is a drawable pushed during the layer pass.
     */
    private void addLayer(GlDrawable drawable, int whoiAttachmentIndex,
                          ArrayList<GlDrawable> drawableStack, RenderPlayer player) {
        GlDrawableGroup renderer = (GlDrawableGroup) drawableStack.get(whoiAttachmentIndex);
        // When the drawable is the parent group itself (a user video reusing its parent), adding
        // it would make the group its own child, so the add is skipped.
        if (renderer != drawable) {
            renderer.add(drawable);
        }
    }

    protected VideoLayer addVideoLayer(int whoiAttachmentIndex, int srcTextureIndex) {
        // Ids count from 1 after the background layers. With 2 background layers, the first
        // subclass layer gets 2+1-2 = 1.
        VideoLayer videoLayer = new VideoLayer(mVideoLayerList.size() + 1 - mBackgroundLayerSize,
                whoiAttachmentIndex, srcTextureIndex);
        mVideoLayerList.add(videoLayer);
        return videoLayer;
    }

    /**
     * Runs in three phases: source textures, general textures, then the drawable tree. If the
     * player was replaced meanwhile, it returns without calling ready.
     */
    public void resetScript(RenderPlayer player) {
        try {
            ArrayList<GlDrawable> drawableStack = new ArrayList<>();
            ArrayList<Integer> userVideoTextureIndexList = new ArrayList<>();
            ArrayList<Integer> subtitleTextureIndexList = new ArrayList<>();
            // Holds the index that the last addTexture call returned, or -1 before any call.
            int textureIndex = -1;
            // Starts at -1 and rises by one for each user video texture. It is the shift between a
            // source index and its texture index in the player's list.
            int j = -1;

            // source types: 1 image, 2 video, 3 text
            for (SourceTexture srcTexture : mSrcTextureList) {
                Texture texture = null;
                if (srcTexture.type == 1) {
                    texture = new ImageTexture(mContext, srcTexture.sourcePath);
                } else if (srcTexture.type == 2) {
                    boolean isUserVideo = srcTexture.sourcePath.equals("user video path");
                    if (isUserVideo) {
                        // The first clip starts at the placeholder's play time. Later clips start
                        // where the previous one ends, minus the overlap.
                        long startTimeUs = srcTexture.whenTimeVideoPlayMs * 1000;
                        VideoTexture videoTexture = null;
                        for (UserVideoInfo userVideoInfo : mUserVideoList) {
                            long trimStartTimeMs = userVideoInfo.trimStartTimeMs;
                            long trimEndTimeMs = userVideoInfo.trimEndTimeMs;
                            long durationUs = (trimEndTimeMs - trimStartTimeMs) * 1000;
                            long endTimeUs = startTimeUs + durationUs;
                            if (srcTexture.isKeepTheEnd) {
                                endTimeUs -= KEEP_THE_END_MICRO_SEC;
                            }
                            List<TimeController.Node> nodeList = createPauseTimeList(
                                    durationUs, startTimeUs, endTimeUs, 0, false,
                                    false);
                            final SourceTexture finalTexture = srcTexture;
                            try {
                                videoTexture = new VideoTexture(mContext, userVideoInfo.path,
                                        nodeList, userVideoInfo.volume, new VideoTexture.InitDoneListener() {
                                            @Override
                                            public boolean initDone(VideoTexture v) {
                                                v.setRepeat(false);
                                                v.trim(trimStartTimeMs, trimEndTimeMs);
                                                v.setKeepEnd(finalTexture.isKeepTheEnd);
                                                // A trim window that is empty or reversed makes
                                                // initDone report false.
                                                return trimStartTimeMs < trimEndTimeMs;
                                            }
                                        });
                            } catch (IllegalArgumentException e) {
                                String message = e.getMessage();
                                if (message != null && message.contains("Illegal path") && mVideoScriptListener != null) {
                                    mVideoScriptListener.scriptFail(userVideoInfo.path);
                                    return;
                                }
                                throw e;
                            }
                            if (isInvalidPlayer(player)) return;
                            textureIndex = addTexture(videoTexture, player);
                            userVideoTextureIndexList.add(textureIndex);
                            ++j;
                            if (srcTexture.isKeepTheEnd) {
                                endTimeUs += KEEP_THE_END_MICRO_SEC;
                            }
                            // For example, start 2000000, clip 0..5000 ms, end 7000000, transition
                            // 1000 ms with no delay: the next clip starts at 6000000, one second
                            // before this one ends.
                            startTimeUs = endTimeUs - (mUserVideoTransOverDurationMs - mTransOverPlayDelayMs) * 1000;
                        }
                        // The placeholder itself adds no texture of its own, only its clips.
                        continue;
                    } else {
                        final SourceTexture finalSrcTexture = srcTexture;
                        VideoTexture videoTexture = new VideoTexture(mContext, srcTexture.sourcePath,
                                new VideoTexture.InitDoneListener() {
                                    @Override
                                    public boolean initDone(VideoTexture v) {
                                        long trimStartTimeMs = finalSrcTexture.trimStartTimeMs;
                                        long trimEndTimeMs = finalSrcTexture.trimEndTimeMs;
                                        boolean isRepeatVideo = finalSrcTexture.isRepeatVideo;

                                        long durationUs;
                                        // A trim end of 0 means "to the end of the file".
                                        // getDuration is read as microseconds, so it is divided by
                                        // 1000 to give the ms trim end.
                                        if (trimEndTimeMs != 0) {
                                            durationUs = (trimEndTimeMs - trimStartTimeMs) * 1000;
                                        } else {
                                            trimEndTimeMs = v.getDuration() / 1000;
                                            durationUs = v.getDuration();
                                        }

                                        long startTimeUs = finalSrcTexture.whenTimeVideoPlayMs * 1000;
                                        long endTimeUs = startTimeUs + durationUs;
                                        long delayTimeUs = finalSrcTexture.repeatVideoDelayMs * 1000;
                                        if (finalSrcTexture.isKeepTheEnd) {
                                            endTimeUs -= KEEP_THE_END_MICRO_SEC;
                                        }

                                        List<TimeController.Node> nodeList = createPauseTimeList(
                                                durationUs, startTimeUs, endTimeUs, delayTimeUs,
                                                isRepeatVideo, finalSrcTexture.isKeepTheEnd);
                                        v.setRepeat(isRepeatVideo);
                                        v.trim(trimStartTimeMs, trimEndTimeMs);
                                        v.setKeepEnd(finalSrcTexture.isKeepTheEnd);
                                        v.setTimeController(new TimeController.Builder(nodeList).build());
                                        return trimStartTimeMs < trimEndTimeMs;
                                    }
                                });
                        texture = videoTexture;
                    }
                } else if (srcTexture.type == 3) {
                    String subtitle = srcTexture.userCustomSubtitle != null
                            ? srcTexture.userCustomSubtitle : srcTexture.subtitle;
                    texture = new TextTexture(mContext, subtitle, srcTexture.showTime,
                            srcTexture.fontColor, srcTexture.fontSize, srcTexture.typeface,
                            srcTexture.align, srcTexture.shadowRadius, srcTexture.shadowColor,
                            srcTexture.shadowX, srcTexture.shadowY);
                    if (srcTexture.editable) {
                        // textureIndex still holds the previous index, so incrementing it predicts
                        // the index that the addTexture call below will return for this text.
                        subtitleTextureIndexList.add(++textureIndex);
                    }
                }
                // Checked around every addTexture call, so a swap of player during texture loading
                // stops the pass.
                if (isInvalidPlayer(player)) return;
                textureIndex = addTexture(texture, player);
                if (isInvalidPlayer(player)) return;
            }

            if (isInvalidPlayer(player)) return;
            addGeneralTexture(player);

            player.getRenderer().getDrawableRoot().setName("root");
            // The root is entry 0, so a layer whose parent index is 0 attaches to the root.
            drawableStack.add(player.getRenderer().getDrawableRoot());
            List<TextureHolder> textureList = player.getTextureList();
            // Background layers are skipped here; they are built per user video inside
            // setupBackgroundDrawable.
            int videoLayerIndex = mBackgroundLayerSize;
            // layer sources: -1 group, -2 solid color, -3 logo, -4 slogan, >= 0 source texture
            while (videoLayerIndex < mVideoLayerList.size()) {
                if (isInvalidPlayer(player)) return;
                VideoLayer videoLayer = mVideoLayerList.get(videoLayerIndex);
                GlDrawable drawable;
                int layerSrcTextureIndex = videoLayer.getSrcTextureIndex();
                if (layerSrcTextureIndex == -1) {
                    GlDrawableGroup group = new GlDrawableGroup();
                    drawable = group;
                    // Standard group layers are marked redundant on their group.
                    if (videoLayer.isStandardLayer()) {
                        group.setRedundant();
                    }
                } else if (layerSrcTextureIndex == -2) {
                    drawable = setupSolidColorDrawable(textureList, videoLayer);
                } else if (layerSrcTextureIndex == -3) {
                    // Logo and slogan layers are dropped when their texture was never added. They
                    // are also not pushed on drawableStack.
                    if (mAsusLogoTextureIndex != -99) {
                        drawable = new TextureGlDrawable(textureList.get(mAsusLogoTextureIndex));
                    } else {
                        ++videoLayerIndex;
                        continue;
                    }
                } else if (layerSrcTextureIndex == -4) {
                    if (mAsusSloganTextureIndex != -99) {
                        drawable = new TextureGlDrawable(textureList.get(mAsusSloganTextureIndex));
                    } else {
                        ++videoLayerIndex;
                        continue;
                    }
                } else {
                    SourceTexture srcTexture = mSrcTextureList.get(layerSrcTextureIndex);
                    if (srcTexture.sourcePath == null || !srcTexture.sourcePath.equals("user video path")) {
                        // Textures after the user clips are shifted by j relative to their source
                        // index.
                        drawable = new TextureGlDrawable(textureList.get(layerSrcTextureIndex + j));
                    } else {
                        // The user video layer is built only for exactly one user clip. With zero
                        // or several clips the layer is skipped.
                        if (userVideoTextureIndexList.size() == 1) {
                            TextureHolder userVideoTex = textureList.get(userVideoTextureIndexList.get(0));
                            TextureGlDrawable userVideoDrawable = new TextureGlDrawable(userVideoTex);

                            if (isInvalidPlayer(player)) return;
                            // if it does not have matrix, we needn't create another GroupRenderer
                            // to make them synchronized to the lowest layer in the group.
                            // because it will not change its position, rotation or scaling.
                            GlDrawableGroup userVideoGroup;
                            // Any matrix keyframe needs a group of its own so that the background
                            // moves with the video. Otherwise, with no background layers, or with
                            // no filter and no alpha, the video goes straight into its parent.
                            if (videoLayer.xPositionAtTimeMs != null || videoLayer.yPositionAtTimeMs != null
                                    || videoLayer.xScaleAtTimeMs != null || videoLayer.yScaleAtTimeMs != null
                                    || videoLayer.xRotationAtTimeMs != null || videoLayer.yRotationAtTimeMs != null
                                    || videoLayer.zRotationAtTimeMs != null) {
                                userVideoGroup = new GlDrawableGroup();
                                drawable = userVideoGroup;
                            } else if (mBackgroundLayerSize == 0
                                    || (videoLayer.filter.equals("None") && videoLayer.alphaAtTimeMs == null)) {
                                userVideoGroup = (GlDrawableGroup) drawableStack.get(videoLayer.getParentLayerIndex());
                                drawable = userVideoDrawable;
                            } else {
                                userVideoGroup = new GlDrawableGroup();
                                drawable = userVideoGroup;
                            }

                            // Fills the chosen group with the background layers, then the video
                            // drawable.
                            setupBackgroundDrawable(userVideoGroup, userVideoTex, j, userVideoDrawable, player);
                            if (isInvalidPlayer(player)) return;

                            userVideoDrawable.setName("user video-1");
                            drawable.setName(videoLayer.nickname);
                            drawable.setFilter(GPUFilterUtils.createFilterByName(mContext.getApplicationContext(), videoLayer.filter,
                                    videoLayer.filterOptionalParameters));

                            setupLayer(drawable, videoLayer);

                            if (isInvalidPlayer(player)) return;
                            // This runs after setupLayer, so when drawable is the video drawable
                            // itself, the clip's own scale type overrides the layer's.
                            if (mUserVideoList.get(0).scaleType == 0) {
                                userVideoDrawable.setScaleType(GlDrawable.ScaleType.INSIDE);
                            } else {
                                userVideoDrawable.setScaleType(GlDrawable.ScaleType.CROP);
                            }
                            // When userVideoGroup is the parent itself, addLayer's self check
                            // makes this a no-op.
                            addLayer(userVideoGroup, videoLayer.getParentLayerIndex(), drawableStack, player);
                            drawableStack.add(drawable);
                            ++videoLayerIndex;
                            continue;
                        } else {
                            ++videoLayerIndex;
                            continue;
                        }
                    }
                }

                if (isInvalidPlayer(player)) return;
                addLayer(drawable, videoLayer.getParentLayerIndex(), drawableStack, player);
                drawableStack.add(drawable);

                // A plain solid-color drawable already carries its Solid Color filter, and setting
                // the layer filter would replace it.
                if (layerSrcTextureIndex != -2 || drawable instanceof GlDrawableGroup) {
                    drawable.setFilter(GPUFilterUtils.createFilterByName(mContext.getApplicationContext(), videoLayer.filter,
                            videoLayer.filterOptionalParameters));
                }
                drawable.setName(videoLayer.nickname);

                setupLayer(drawable, videoLayer);
                if (isInvalidPlayer(player)) return;
                ++videoLayerIndex;
            }
            if (isInvalidPlayer(player)) return;
            // Only a full pass publishes the subtitle indices, readies the player and reports
            // scriptReady.
            mSubtitleTextureIndexList = subtitleTextureIndexList;
            mPlayer.ready();
            if (mVideoScriptListener != null) {
                mVideoScriptListener.scriptReady(this, mPlayer);
            }
        } catch (ConcurrentModificationException e) {
            Log.w(TAG, Log.getStackTraceString(e));
            return;
        }
    }

    private GlDrawable setupSolidColorDrawable(List<TextureHolder> textureList, VideoLayer videoLayer) {
        GlDrawable drawable;
        // With no z rotation and no filter, one drawable does both jobs, and FIT (type 2) scaling
        // is stored on the layer for setupLayer to apply. Otherwise the color sits FIT inside a
        // group using INSIDE (type 0), which leaves the group's filter and rotation free for the
        // layer.
        if (videoLayer.zRotationAtTimeMs == null && videoLayer.filter.equals("None")) {
            videoLayer.scaleType = 2;
            drawable = new TextureGlDrawable(textureList.get(mSolidTextureIndex));
            drawable.setFilter(GPUFilterUtils.createFilterByName(mContext.getApplicationContext(), "Solid Color",
                    videoLayer.solidColorARGB));
        } else {
            videoLayer.scaleType = 0;
            drawable = new GlDrawableGroup();
            GlDrawable background = new TextureGlDrawable(textureList.get(mSolidTextureIndex));
            background.setFilter(GPUFilterUtils.createFilterByName(mContext.getApplicationContext(), "Solid Color",
                    videoLayer.solidColorARGB));
            background.setScaleType(GlDrawable.ScaleType.FIT);
            ((GlDrawableGroup) drawable).add(background);
        }
        return drawable;
    }

    /**
     * Rebuilds the background layers under the given group, using its own stack where entry 0 is
     * that group. A layer whose parent is -1 attaches straight to the group.
     */
    private void setupBackgroundDrawable(GlDrawableGroup drawable, TextureHolder userVideoTex, int j, GlDrawable userVideoDrawable, RenderPlayer player) {
        GlDrawable drawableSwap;
        List<TextureHolder> textureList = player.getTextureList();
        ArrayList<GlDrawable> drawableStackSwap = new ArrayList<>();
        drawableStackSwap.add(drawable);
        int videoLayerIndex = 0;
        while (videoLayerIndex < mBackgroundLayerSize) {
            VideoLayer videoLayer = mVideoLayerList.get(videoLayerIndex);
            int layerSrcTextureIndex = videoLayer.getSrcTextureIndex();
            if (layerSrcTextureIndex == -1) {
                GlDrawableGroup group = new GlDrawableGroup();
                drawableSwap = group;
                if (videoLayer.isStandardLayer()) {
                    group.setRedundant();
                }
            } else if (layerSrcTextureIndex == -2) {
                drawableSwap = setupSolidColorDrawable(textureList, videoLayer);
            } else if (layerSrcTextureIndex == -3) {
                if (mAsusLogoTextureIndex != -99) {
                    drawableSwap = new TextureGlDrawable(textureList.get(mAsusLogoTextureIndex));
                } else {
                    ++videoLayerIndex;
                    continue;
                }
            } else if (layerSrcTextureIndex == -4) {
                if (mAsusSloganTextureIndex != -99) {
                    drawableSwap = new TextureGlDrawable(textureList.get(mAsusSloganTextureIndex));
                } else {
                    ++videoLayerIndex;
                    continue;
                }
            } else {
                SourceTexture srcTexture = mSrcTextureList.get(layerSrcTextureIndex);
                if (srcTexture.sourcePath == null || !srcTexture.sourcePath.equals("user video path")) {
                    drawableSwap = new TextureGlDrawable(textureList.get(layerSrcTextureIndex + j));
                } else {
                    // The user-video placeholder draws the same video texture as the foreground
                    // clip, so the blur layer shows the same frames.
                    drawableSwap = new TextureGlDrawable(userVideoTex);
                }
            }

            if (isInvalidPlayer(player)) return;

            if (layerSrcTextureIndex != -2
                    || drawableSwap instanceof GlDrawableGroup) {
                drawableSwap.setFilter(GPUFilterUtils.createFilterByName(mContext.getApplicationContext(),
                        videoLayer.filter, videoLayer.filterOptionalParameters));
            }

            drawableSwap.setName(videoLayer.nickname);
            // Each background drawable gets the user video drawable as its draw listener.
            drawableSwap.setOnDrawListener(userVideoDrawable);
            setupLayer(drawableSwap, videoLayer);
            if (isInvalidPlayer(player)) return;
            int videoLayerIndexAttachedTo = videoLayer.getParentLayerIndex();
            if (videoLayerIndexAttachedTo == -1) {
                drawable.add(drawableSwap);
            } else {
                GlDrawableGroup parentDrawableGroup = ((GlDrawableGroup) drawableStackSwap.get(videoLayerIndexAttachedTo));
                parentDrawableGroup.add(drawableSwap);
            }
            drawableStackSwap.add(drawableSwap);
            videoLayerIndex++;
        }
        // The video drawable is added after every background layer. An early return for a replaced
        // player skips this add.
        drawable.add(userVideoDrawable);
    }

    /**
     * Builds microsecond nodes in which true marks the start of a play span and false its end,
     * beginning with a stop at 0.
     */
    private List<TimeController.Node> createPauseTimeList(long durationUs, long startTimeUs, long endTimeUs,
                                                          long delayTimeUs, boolean isRepeatVideo, boolean isKeepTheEnd) {
        List<TimeController.Node> nodeList = new ArrayList<>();
        nodeList.add(new TimeController.Node(0, false));
        nodeList.add(new TimeController.Node(startTimeUs, true));
        nodeList.add(new TimeController.Node(endTimeUs, false));

        long tempEndTimeUs = endTimeUs;
        if (isKeepTheEnd) {
            tempEndTimeUs += KEEP_THE_END_MICRO_SEC;
        }
        long scriptDurationUs = mScriptTotalTimeMs * 1000;
        // Needs mScriptTotalTimeMs from setPlayer. The check durationUs > 0 stops an endless loop.
        // For example, start 0, duration 3 s, delay 0.5 s and script 7 s give spans 0..3, 3.5..6.5
        // and 7..10. The last span starts before the script end and runs past it.
        while (isRepeatVideo && tempEndTimeUs < scriptDurationUs && durationUs > 0) {
            tempEndTimeUs += delayTimeUs;
            startTimeUs = tempEndTimeUs;
            tempEndTimeUs += durationUs;
            if (isKeepTheEnd) {
                tempEndTimeUs -= KEEP_THE_END_MICRO_SEC;
            }
            // With keep-the-end, each stop node is 1000 µs early, but the next start counts from
            // the unshortened end.
            nodeList.add(new TimeController.Node(startTimeUs, true));
            nodeList.add(new TimeController.Node(tempEndTimeUs, false));
            if (isKeepTheEnd) {
                tempEndTimeUs += KEEP_THE_END_MICRO_SEC;
            }
        }
        return nodeList;
    }

    /**
     * Returns the last index of the player's list right after the add, which is the new holder's
     * index when it is appended.
     */
    private int addTexture(Texture texture, RenderPlayer player) {
        player.getRenderer().addTextureHolder(new TextureHolder(texture));
        return player.getTextureList().size() - 1;
    }

    // true if render player has been updated.
    public boolean isInvalidPlayer(RenderPlayer player) {
        // Compared by identity with the player that setPlayer stored last.
        return mPlayer != player;
    }

    /**
     * valueAtTimeMs holds value,time pairs in ms, relative to the layer start. Interpolator times
     * are added in seconds.
     */
    private void setupLayerMatrix(VideoLayer videoLayer, FloatInterpolator interpolator, float[] valueAtTimeMs) {
        if (valueAtTimeMs == null || valueAtTimeMs.length == 0) {
            return;
        }
        // Only the last time is checked against the duration, and negative times pass.
        if (valueAtTimeMs[valueAtTimeMs.length - 1] > videoLayer.durationMs) {
            throw new IllegalArgumentException("set time > duration");
        }
        if (valueAtTimeMs.length % 2 != 0) {
            throw new IllegalArgumentException("The length of valueAtTimeMs is odd.");
        }

        long delayMs = videoLayer.repeatDelayMs;
        long absTimeMs = videoLayer.startTimeMs;
        long absEndMs = absTimeMs + videoLayer.durationMs;
        // Logo and slogan layers are anchored so that they end with the script, and they never
        // repeat.
        if (videoLayer.getSrcTextureIndex() == -3
                || videoLayer.getSrcTextureIndex() == -4) {
            absTimeMs = mScriptTotalTimeMs - videoLayer.durationMs;
            absEndMs = absTimeMs + videoLayer.durationMs;
            videoLayer.isRepeat = false;
        }

        // Negative times count back from the end of the script.
        for (int i = 0; i < valueAtTimeMs.length; i += 2) {
            if (valueAtTimeMs[i + 1] < 0) {
                interpolator.add((mScriptTotalTimeMs + valueAtTimeMs[i + 1]) / 1000f, valueAtTimeMs[i]);
            } else {
                interpolator.add((absTimeMs + valueAtTimeMs[i + 1]) / 1000f, valueAtTimeMs[i]);
                // When the layer would outlast the script, keep-complete stops after the first
                // non-negative key.
                if (videoLayer.isKeepComplete && absEndMs > mScriptTotalTimeMs) {
                    break;
                }
            }
        }
        // For example, start 1000, duration 2000, delay 500, keys {0,0, 1,2000} and script 6000:
        // keys at 1 s and 3 s, hold 1 until 3.499, 0 at 3.5, 1 at 5.5. The next cycle is 6..8 s,
        // because without keep-complete a cycle that starts before the end still runs.
        while (videoLayer.isRepeat && absEndMs < mScriptTotalTimeMs) {

            interpolator.add((absEndMs) / 1000f, valueAtTimeMs[valueAtTimeMs.length - 2]);

            absTimeMs = absEndMs + delayMs;

            absEndMs = absTimeMs + videoLayer.durationMs;
            // Without this check, a zero duration would never advance absEndMs past the script
            // end.
            if (videoLayer.durationMs <= 0) {
                throw new IllegalArgumentException("The duration of the repeat layer is <= 0");
            }
            if (videoLayer.isKeepComplete && absEndMs > mScriptTotalTimeMs) {
                break;
            }

            // A key 1 ms before the restart holds the last value, so the value jumps to the first
            // key instead of easing across the delay.
            interpolator.add((absTimeMs - 1) / 1000f, valueAtTimeMs[valueAtTimeMs.length - 2]);
            interpolator.add((absTimeMs) / 1000f, valueAtTimeMs[0]);
            for (int i = 0; i < valueAtTimeMs.length; i += 2) {
                interpolator.add((absTimeMs + valueAtTimeMs[i + 1]) / 1000f, valueAtTimeMs[i]);
            }
        }
    }

    private void setupLayer(GlDrawable drawable, VideoLayer videoLayer) {
        // Text sources, logo and slogan always draw at native size (NONE). Other scale types
        // outside 0..3 leave the drawable's current scale type unchanged.
        boolean isUserText = videoLayer.getSrcTextureIndex() >= 0
                && mSrcTextureList.get(videoLayer.getSrcTextureIndex()).type == 3;
        // scale types: 0 inside, 1 crop, 2 fit, 3 none
        if (isUserText || videoLayer.getSrcTextureIndex() == -3 || videoLayer.getSrcTextureIndex() == -4) {
            drawable.setScaleType(GlDrawable.ScaleType.NONE);
        } else if (videoLayer.scaleType == 0) {
            drawable.setScaleType(GlDrawable.ScaleType.INSIDE);
        } else if (videoLayer.scaleType == 1) {
            drawable.setScaleType(GlDrawable.ScaleType.CROP);
        } else if (videoLayer.scaleType == 2) {
            drawable.setScaleType(GlDrawable.ScaleType.FIT);
        } else if (videoLayer.scaleType == 3) {
            drawable.setScaleType(GlDrawable.ScaleType.NONE);
        }

        // Each position, scale and rotation channel, and alpha through the visibility controller,
        // gets keyframes only when its array is non-empty.
        MatrixController matrixController = drawable.getMatrixController();
        setupLayerMatrix(videoLayer, matrixController.shiftXInterpolator(), videoLayer.xPositionAtTimeMs);
        setupLayerMatrix(videoLayer, matrixController.shiftYInterpolator(), videoLayer.yPositionAtTimeMs);
        setupLayerMatrix(videoLayer, matrixController.scaleXInterpolator(), videoLayer.xScaleAtTimeMs);
        setupLayerMatrix(videoLayer, matrixController.scaleYInterpolator(), videoLayer.yScaleAtTimeMs);
        setupLayerMatrix(videoLayer, matrixController.rotationXInterpolator(), videoLayer.xRotationAtTimeMs);
        setupLayerMatrix(videoLayer, matrixController.rotationYInterpolator(), videoLayer.yRotationAtTimeMs);
        setupLayerMatrix(videoLayer, matrixController.rotationZInterpolator(), videoLayer.zRotationAtTimeMs);
        setupLayerMatrix(videoLayer, drawable.getVisibilityController().getInterpolator(), videoLayer.alphaAtTimeMs);
    }

    public interface OnDrawListener {
        public boolean isCovered();
    }

    /**
     * scriptReady fires after the player is readied. scriptFail receives a user clip path that the
     * texture rejected as illegal.
     */
    public interface OnVideoScriptListener {
        public void scriptReady(VideoShow script, RenderPlayer player);

        public void scriptFail(String path);
    }
}
