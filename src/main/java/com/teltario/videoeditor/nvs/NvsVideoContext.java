/*
 * Implements the editor's VideoContext on the NvsStreamingContext engine: one timeline with one
 * video track and one audio track mirrors the static clip list, theme and background-music fields,
 * and each edit updates both the list and the timeline. Media is added on a worker thread that
 * reads metadata, then posts the checks and timeline changes to a Handler on the caller's thread,
 * where status bits for a whole batch are collected. Edit mode parks the list, theme and music in
 * backup fields and rebuilds the timeline for one clip; leaving puts them back and rebuilds again
 * through restoreTimeline. List positions are shifted to track positions because a theme title
 * clip may sit in slot 0, and the list and listener use milliseconds while the engine uses
 * microseconds. init must run before any other call, and release closes the shared engine.
 */
package com.teltario.videoeditor.nvs;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.teltario.gallery.GoogleAnalytics.AsusGalleryTracker;
import com.teltario.gallery.R;
import com.teltario.videoeditor.main.AspectRatio;
import com.teltario.videoeditor.main.AudioItem;
import com.teltario.videoeditor.main.Resolution;
import com.teltario.videoeditor.main.VideoContext;
import com.teltario.videoeditor.main.VideoItem;
import com.teltario.videoeditor.utils.ObservableList;
import com.meicam.sdk.NvsAudioClip;
import com.meicam.sdk.NvsAudioResolution;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsTimelineCaption;
import com.meicam.sdk.NvsTimelineVideoFx;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoResolution;
import com.meicam.sdk.NvsVideoTransition;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class NvsVideoContext extends VideoContext {
    private static final String TAG = "NvsVideoContext";

    /**
     * Engine handle filled by getStreamingContext during init; every other method assumes it is
     * already set.
     */
    private NvsStreamingContext mStreamingContext;
    /**
     * Created in init and removed in release; video track 0 holds the clips and audio track 0
     * holds the user's background music.
     */
    private NvsTimeline mTimeline;

    /**
     * Static, so the clips, theme and music outlive an instance and init with needRestore can
     * rebuild a new timeline from them. Items follow the clip order on video track 0, not counting
     * a theme title clip.
     */
    private static ObservableList<VideoItem> mVideoList = new ObservableList<>();
    /**
     * Holds the full list while edit mode shows a single clip; empty at other times.
     */
    private static ObservableList<VideoItem> mBackupList = new ObservableList<>();
    private static Theme mTheme;
    /**
     * The backup fields are filled by onEnterEditMode and moved back, then nulled, by
     * leaveEditMode.
     */
    private static Theme mBackupTheme;
    /**
     * Music chosen by the user; while null, the theme's own music is the one that gets a volume.
     */
    private static AudioItem mAudioTrack;
    private static AudioItem mBackupAudioTrack;
    /**
     * Static, so the packages load once on the first init in the process and are reused for
     * transitions, filters and themes.
     */
    private static NvsPackageLoader mNvsPackageLoader;

    /**
     * Last non-zero levels on a 0 to 100 scale; 50 maps to gain 1.0, and the unmute methods
     * restore these after a volume of 0.
     */
    private int mLastVideoVolume = 50;
    private int mLastAudioVolume = 50;

    /**
     * Reuses an existing engine instance, otherwise initialises one; the null check is repeated
     * under the class lock so two threads that both saw null do not both initialise it.
     */
    private NvsStreamingContext getStreamingContext(Context context) {
        if (mStreamingContext == null) {
            synchronized (NvsStreamingContext.class) {
                if (mStreamingContext == null) {
                    mStreamingContext = NvsStreamingContext.getInstance();
                    if (mStreamingContext == null) {
                        // Initialised with the license file bundled in the app assets when no
                        // instance exists yet.
                        mStreamingContext = NvsStreamingContext.init(context, "assets:/videoeditor7/videoeditor7.lic", 1);
                    }
                }
            }
        }

        return mStreamingContext;
    }

    @Override
    protected void init(Context context, boolean needRestore) {
        // Fills mStreamingContext, which every later step of init uses.
        getStreamingContext(context);

        // Create editing project timeline.
        NvsVideoResolution videoEditRes = new NvsVideoResolution();
        // Starting canvas of 1080x1920; updateResolution later resizes it to suit the first clip
        // added to a new project.
        videoEditRes.imageWidth = 1080;
        videoEditRes.imageHeight = 1920;
        if (context == null) {
            Log.e(TAG, "failed to get streamingContext");
            return;
        }

        // Square pixels, 30 fps video and 44.1 kHz stereo audio for the new timeline.
        videoEditRes.imagePAR = new NvsRational(1, 1);
        NvsRational videoFps = new NvsRational(30, 1);
        NvsAudioResolution audioEditRes = new NvsAudioResolution();
        audioEditRes.sampleRate = 44100;
        audioEditRes.channelCount = 2;
        mTimeline = mStreamingContext.createTimeline(videoEditRes, videoFps, audioEditRes);
        if (mTimeline == null) {
            Log.e(TAG, "failed to create timeline");
            return;
        }

        // Exactly one video and one audio track are created; the rest of the class always
        // addresses them by index 0.
        mTimeline.appendVideoTrack();
        mTimeline.appendAudioTrack();
        // Default caption text for a theme that shows a title clip.
        mTimeline.setThemeTitleCaptionText(context.getString(R.string.default_video_story_text));
        // The remembered levels are applied to the new timeline's tracks.
        setVideoVolume(mLastVideoVolume);
        setAudioVolume(mLastAudioVolume);
        mStreamingContext.setPlaybackCallback(new NvsStreamingContext.PlaybackCallback() {
            @Override
            public void onPlaybackPreloadingCompletion(NvsTimeline timeline) {
            }

            @Override
            public void onPlaybackStopped(NvsTimeline timeline) {
            }

            @Override
            public void onPlaybackEOF(NvsTimeline timeline) {
                // Rewinds to 0 and reports it only when progress has passed the start of the last
                // clip.
                if (mProgress > getStartTimeMs(mVideoList.size() - 1)) {
                    mProgress = 0;
                    seekVideo(0);
                    updateProgress();
                }
            }
        });
        mStreamingContext.setPlaybackCallback2(new NvsStreamingContext.PlaybackCallback2() {
            @Override
            public void onPlaybackTimelinePosition(NvsTimeline timeline, long position) {
                // Engine positions are microseconds while mProgress is milliseconds, e.g.
                // 2,500,000 becomes 2500.
                mProgress = position / 1000;
                updateProgress();
            }
        });
        mStreamingContext.setStreamingEngineCallback(new NvsStreamingContext.StreamingEngineCallback() {
            @Override
            public void onStreamingEngineStateChanged(int state) {
                // The listener sets and clears the keep-screen-on flag on state changes, so a
                // missing listener is treated as an error rather than ignored.
                if (mListener == null) {
                    throw new IllegalStateException("WakeLock issue: null listener can NOT add/remove" +
                            " FLAG_KEEP_SCREEN_ON via listener.onStateChanged");
                }

                // Only the stopped and playback states are forwarded; other engine states such as
                // compiling are not.
                if (state == NvsStreamingContext.STREAMING_ENGINE_STATE_STOPPED) {
                    mListener.onStateChanged(STATE_STOP);
                } else if (state == NvsStreamingContext.STREAMING_ENGINE_STATE_PLAYBACK) {
                    mListener.onStateChanged(STATE_PLAYING);
                }
            }

            @Override
            public void onFirstVideoFramePresented(NvsTimeline timeline) {
            }
        });

        // Runs only on the first init in the process, since the loader is static.
        if (mNvsPackageLoader == null) {
            mNvsPackageLoader = new NvsPackageLoader();
            mNvsPackageLoader.load(context, mStreamingContext);
        }

        // restore project
        if (needRestore) {
            // restoreTimeline rebuilds clips, theme, music and transitions from the static fields;
            // otherwise those fields are reset for a new project.
            restoreTimeline();
        } else {
            clearData();
        }
    }

    @Override
    protected void release(boolean needDelete) {
        // The timeline is removed before the engine is closed; the static project fields are kept
        // when needDelete is true, so a later init with needRestore can rebuild them.
        mStreamingContext.removeTimeline(mTimeline);

        if (!needDelete) {
            clearData();
        }

        Log.d(TAG, "StreamingContext close");
        NvsStreamingContext.close();
    }

    /**
     * Resets every static project field, including mResolutionRatio, so the next clip added picks
     * the aspect ratio again.
     */
    private void clearData() {
        mVideoList.clear();
        mBackupList.clear();
        mAudioTrack = null;
        mBackupAudioTrack = null;

        mTheme = null;
        mBackupTheme = null;
        mResolutionRatio = null;
    }

    @Override
    public View getPlayerView(Context context) {
        // Each call creates a new live window and connects the current timeline to it.
        NvsLiveWindow playerView = new NvsLiveWindow(context);
        playerView.setFillMode(1);
        mStreamingContext.connectTimelineWithLiveWindow(mTimeline, playerView);
        return playerView;
    }

    private void updateProgress() {
        if (mListener != null) {
            mListener.onPositionChanged(mProgress);
        }
    }

    @Override
    public ObservableList<VideoItem> getVideos() {
        return mVideoList;
    }

    /**
     * Returns 1 when the item is a video whose shorter side exceeds the resolution's size, else 0;
     * images never count, and for a 4000x3000 video the side compared is 3000.
     */
    private static int countVideoIfBiggerThan(VideoItem newItem, Resolution resolution) {
        int count = 0;
        if (newItem.isVideo() && Math.min(newItem.getWidth(), newItem.getHeight()) > resolution.getSize()) {
            ++count;
        }

        return count;
    }

    /**
     * Counts the videos in the list that pass the single-item test.
     */
    private static int countVideoIfBiggerThan(ObservableList<VideoItem> allVideos, Resolution resolution) {
        int count = 0;
        for (VideoItem videoItem : allVideos) {
            count += countVideoIfBiggerThan(videoItem, resolution);
        }

        return count;
    }

    /**
     * Total milliseconds of the list plus the candidate, e.g. 40 and 15 minute clips plus a new 10
     * minute one give 65 minutes, which fails the one-hour cap of the add paths.
     */
    private static long sumVideoDuration(ObservableList<VideoItem> allVideos, VideoItem newItem) {
        long durationMs = 0;
        for (VideoItem videoItem : allVideos) {
            durationMs += videoItem.getDurationMs();
        }

        durationMs += newItem.getDurationMs();
        return durationMs;
    }

    /**
     * Runs on the worker thread: reads the MediaStore path and the retriever's size, rotation,
     * duration and MIME type, then posts the checks and timeline changes to handler. With a status
     * array, failures set bits in it instead of being reported one by one: 4 for unsupported or
     * unreadable, 2 for passing the one-hour total; only the call marked isLatest reports the
     * result.
     */
    private void addVideo(Context context, Uri uri, AddVideoListener listener, Handler handler,
                          boolean isLatest, long[] statusFlag) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION,
                MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(ContentUris.parseId(uri))}, null);
        // This is thrown before the try, so this case sets no bit and posts no final report.
        if (cursor == null) {
            throw new RuntimeException("cannot get cursor for: " + uri);
        }

        VideoItem videoItem;
        String videoPath;
        int width;
        int height;
        String mimeType;

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (!cursor.moveToNext()) {
                throw new RuntimeException("cannot find data for: " + uri);
            }

            videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            mmr.setDataSource(context, uri);
            String rotationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A missing rotation value counts as 0.
            int rotation = rotationString == null ? 0 : Integer.parseInt(rotationString);
            // For 90 or 270 degrees width and height are swapped, so a 1920x1080 stream with
            // rotation 90 is stored as 1080x1920.
            boolean isRotate = rotation == 90 || rotation == 270;
            height = Integer.parseInt(mmr.extractMetadata(
                    isRotate ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            width = Integer.parseInt(mmr.extractMetadata(
                    isRotate ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            // A missing or non-numeric size or duration throws during parsing and is caught below
            // as bit 4.
            long durationMs = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            // Rotation is stored as 0 because the swap has already been applied to width and
            // height.
            videoItem = new VideoItem(uri, videoPath, durationMs, width, height, 0, true);

            // The checks run on the handler thread in posting order, so each one sees the list as
            // left by earlier items of the same batch.
            handler.post(() -> {
                if (!isSupportedVideo(videoPath, mimeType)) {
                    Log.w(TAG, "unsupported video: " + videoPath + ", mimeType=" + mimeType);

                    if (statusFlag != null && statusFlag.length > 0) {
                        statusFlag[0] = statusFlag[0] | 4L;
                    } else {
                        listener.onAddFailed(4L);
                    }
                    return;
                }

                // A video over the 4K size is refused only when the list already holds one, so a
                // second such video never gets in this way.
                if (countVideoIfBiggerThan(getVideos(), Resolution.Resolution_4K) > 0
                        && countVideoIfBiggerThan(videoItem, Resolution.Resolution_4K) > 0) {
                    Log.w(TAG, "unsupported video: "
                            + videoPath + ", size=" + width + "x" + height);

                    if (statusFlag != null && statusFlag.length > 0) {
                        statusFlag[0] = statusFlag[0] | 4L;
                    } else {
                        listener.onAddFailed(4L);
                    }
                    return;
                }

                // The total with the new clip must stay within 3,600,000 ms, one hour.
                long sumDurationMs = sumVideoDuration(getVideos(), videoItem);
                if (sumDurationMs > 3600000L) {
                    Log.w(TAG, "unsupported video: "
                            + videoPath + ", sumDurationMs=" + sumDurationMs + ", durationMs=" + videoItem.getDurationMs());

                    if (statusFlag != null && statusFlag.length > 0) {
                        statusFlag[0] = statusFlag[0] | 2L;
                    } else {
                        listener.onAddFailed(2L);
                    }
                    return;
                }

                // Sets the canvas ratio from this clip only when no ratio has been chosen yet.
                updateResolution(videoItem.getAspectRatio(), false);
                mTimeline.getVideoTrackByIndex(0).appendClip(videoPath);
                // Re-seeks to the current position and pauses so the live window shows the changed
                // timeline.
                reloadVideo(false);

                mVideoList.add(videoItem);

                int videoIndex = mVideoList.size();
                // The new last item records the first supported transition as its default.
                mVideoList.get(videoIndex - 1).setTransition(mNvsPackageLoader.getTransitions().get(0));
                if (videoIndex > 0) {
                    // After 100 ms the track transition following the new clip is set with an
                    // empty builtin name, the same call applyVideoTransition makes for a none
                    // transition.
                    handler.postDelayed(() -> {
                        mTimeline.getVideoTrackByIndex(0).setBuiltinTransition(getIndexInTimeline(videoIndex - 1), "");
                    }, 100);
                }

                listener.onAddSuccess(videoItem);
            });
        } catch (Exception e) {
            // Any failure while reading metadata is reported as bit 4 through the handler.
            Log.w(TAG, "unsupported video: " + uri + ", " + e);
            handler.post(() -> {
                if (statusFlag != null && statusFlag.length > 0) {
                    statusFlag[0] = statusFlag[0] | 4L;
                } else {
                    listener.onAddFailed(4L);
                }
            });
        } finally {
            // release() declares IOException since API 29; the retriever is dropped either way.
            try {
                mmr.release();
            } catch (java.io.IOException e) {
                Log.w(TAG, "release: " + e);
            }
            cursor.close();
            // Queued after this item's own result, so the final report sees the whole batch
            // applied. It adds bit 1 when the list is empty and passes the collected bits to
            // onAddFailed, which receives 0 when every item was accepted; without a status array
            // it reports 1.
            if (isLatest) {
                handler.post(() -> {
                    if (statusFlag != null && statusFlag.length > 0) {
                        if (getVideos().size() == 0) {
                            statusFlag[0] = statusFlag[0] | 1L;
                        }

                        listener.onAddFailed(statusFlag[0]);
                    } else {
                        listener.onAddFailed(1L);
                    }
                });
            }
        }
    }

    /**
     * Image counterpart of the video path: MediaStore supplies path, size, orientation and MIME
     * type on the worker thread. On the handler thread the image is appended as a clip before the
     * type and duration checks, because its length comes from the clip the engine creates, and the
     * clip is removed again when a later check fails.
     */
    private void addImage(Context context, Uri uri, AddVideoListener listener, Handler handler,
                          boolean isLatest, long[] statusFlag) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(ContentUris.parseId(uri))}, null);
        if (cursor == null) {
            throw new RuntimeException("cannot get cursor for: " + uri);
        }

        String videoPath;
        int width;
        int height;
        int orientation;
        String mimeType;
        boolean isRotate;

        try {
            if (!cursor.moveToNext()) {
                throw new RuntimeException("cannot find data for: " + uri);
            }

            videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
            height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
            orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
            mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
            // Orientation 90 or 270 swaps the stored size, so a 4000x3000 image with orientation
            // 90 becomes 3000x4000.
            isRotate = orientation == 90 || orientation == 270;

            handler.post(() -> {
                // A zero width or height is refused before the timeline is touched.
                if (width == 0 || height == 0) {
                    Log.w(TAG, "unsupported image: " + videoPath + ", invalid size " + width + "x" + height);
                    if (statusFlag != null && statusFlag.length > 0) {
                        statusFlag[0] = statusFlag[0] | 4L;
                    } else {
                        listener.onAddFailed(4L);
                    }
                    return;
                }

                // A null clip means the engine did not accept the file, so nothing has to be
                // undone.
                NvsVideoClip videoClip = mTimeline.getVideoTrackByIndex(0).appendClip(videoPath);
                if (videoClip == null) {
                    Log.w(TAG, "unsupported image: " + videoPath + ", null videoClip");
                    if (statusFlag != null && statusFlag.length > 0) {
                        statusFlag[0] = statusFlag[0] | 4L;
                    } else {
                        listener.onAddFailed(4L);
                    }
                    return;
                }

                videoClip.setImageMotionMode(1);
                // Duration is the clip's engine length turned from microseconds into milliseconds;
                // the MediaStore orientation is kept as the item's rotation.
                VideoItem videoItem = new VideoItem(uri, videoPath, (videoClip.getOutPoint() - videoClip.getInPoint()) / 1000,
                        isRotate ? height : width,
                        isRotate ? width : height, orientation, false);

                if (!isSupportedImage(videoPath, mimeType)) {
                    Log.w(TAG, "unsupported image: " + videoPath + ", mimeType=" + mimeType);
                    // The appended clip is removed so the track stays in step with mVideoList.
                    mTimeline.getVideoTrackByIndex(0).removeClip(videoClip.getIndex(), false);
                    if (statusFlag != null && statusFlag.length > 0) {
                        statusFlag[0] = statusFlag[0] | 4L;
                    } else {
                        listener.onAddFailed(4L);
                    }
                    return;
                }

                // Same one-hour cap as for videos, again undoing the appended clip on failure.
                long sumDurationMs = sumVideoDuration(getVideos(), videoItem);
                if (sumDurationMs > 3600000L) {
                    Log.w(TAG, "unsupported image: "
                            + videoPath + ", sumDurationMs=" + sumDurationMs + ", durationMs=" + videoItem.getDurationMs());
                    mTimeline.getVideoTrackByIndex(0).removeClip(videoClip.getIndex(), false);

                    if (statusFlag != null && statusFlag.length > 0) {
                        statusFlag[0] = statusFlag[0] | 2L;
                    } else {
                        listener.onAddFailed(2L);
                    }
                    return;
                }

                // Only the first clip of a project sets the canvas ratio.
                updateResolution(videoItem.getAspectRatio(), false);
                reloadVideo(false);

                mVideoList.add(videoItem);

                int videoIndex = mVideoList.size();
                if (videoIndex > 0) {
                    // Same default transition and delayed track call as the video path.
                    mVideoList.get(videoIndex - 1).setTransition(mNvsPackageLoader.getTransitions().get(0));
                    handler.postDelayed(() -> {
                        mTimeline.getVideoTrackByIndex(0).setBuiltinTransition(getIndexInTimeline(videoIndex - 1), "");
                    }, 100);
                }

                listener.onAddSuccess(videoItem);
            });
        } catch (Exception e) {
            Log.w(TAG, "unsupported image: " + uri + ", " + e);
            handler.post(() -> {
                if (statusFlag != null && statusFlag.length > 0) {
                    statusFlag[0] = statusFlag[0] | 4L;
                } else {
                    listener.onAddFailed(4L);
                }
            });
        } finally {
            cursor.close();
            // Same batch report as the video path, queued after this item's result.
            if (isLatest) {
                handler.post(() -> {
                    if (statusFlag != null && statusFlag.length > 0) {
                        if (getVideos().size() == 0) {
                            statusFlag[0] = statusFlag[0] | 1L;
                        }

                        listener.onAddFailed(statusFlag[0]);
                    } else {
                        listener.onAddFailed(1L);
                    }
                });
            }
        }
    }

    /**
     * Picks the best AspectRatio for ratio only if none is set or a change is forced, then sizes
     * the canvas mDefaultWidth wide and width divided by ratio high; e.g. 1080 and 16/9 request a
     * height of 607.5.
     */
    private void updateResolution(float ratio, boolean changeResolutionRatio) {
        if (mResolutionRatio == null || changeResolutionRatio) {
            mResolutionRatio = AspectRatio.findBestResolution(ratio);

            changeVideoSize(mDefaultWidth, mDefaultWidth / mResolutionRatio.getRatio());
        }
    }

    /**
     * Width is rounded to a multiple of 4 and height to a multiple of 2, so 1080x607.5 becomes
     * 1080x608 because 607.5 / 2 = 303.75 rounds to 304.
     */
    private void changeVideoSize(float width, float height) {
        boolean result = mTimeline.changeVideoSize(Math.round(width / 4) * 4,
                Math.round(height / 2) * 2);
        Log.d("test", (Math.round(width / 4) * 4) + "x" + (Math.round(height / 2) * 2) + ": " + result);
    }

    @Override
    public void addVideo(Context context, Uri uri, AddVideoListener listener) {
        // The Handler binds to the calling thread's Looper, so the caller must be on a looper
        // thread such as the main thread; every list and timeline change then happens there.
        Handler handler = new Handler();
        new Thread("AddVideoThread") {
            @Override
            public void run() {
                // A one-element array lets the posted lambdas share and update a single status for
                // the batch.
                long[] statusFlag = new long[1];
                statusFlag[0] = 0;
                addVideo(context, uri, listener, handler, true, statusFlag);
            }
        }.start();
    }

    @Override
    public void addVideo(Context context, List<String> imagePaths, AddVideoListener listener) {
        Handler handler = new Handler();
        new Thread("AddVideoThread") {
            @Override
            public void run() {
                // A null list counts as empty, and then no report is posted at all.
                int size = imagePaths != null ? imagePaths.size() : 0;
                long[] statusFlag = new long[1];
                statusFlag[0] = 0;
                for (int index = 0; index < size; ++index) {
                    String imagePath = imagePaths.get(index);
                    // Entries are URI strings; one containing "video" is read as a video, any
                    // other as an image.
                    if (imagePath.contains("video")) {
                        // Only the last entry carries isLatest, so one report closes the batch.
                        addVideo(context, Uri.parse(imagePath), listener, handler, (index == size - 1), statusFlag);
                    } else {
                        addImage(context, Uri.parse(imagePath), listener, handler, (index == size - 1), statusFlag);
                    }
                }
            }
        }.start();
    }

    @Override
    protected void onEnterEditMode() {
        // only leave the selected video, remove others, and the transitions
        VideoItem selectedVideo = mVideoList.get(mEditingVideoIndex);
        // The edited item is a new VideoItem built from these basic fields, so edit mode works on
        // the copy while the original stays in mBackupList.
        VideoItem newVideo = new VideoItem(selectedVideo.getUri(), selectedVideo.getPath(), selectedVideo.getDurationMs(),
                selectedVideo.getWidth(), selectedVideo.getHeight(), selectedVideo.getRotation(), selectedVideo.isVideo());
        // List, theme and music are parked and cleared, so restoreTimeline builds a timeline of
        // the single copy with no theme and no music.
        mBackupList.addAll(mVideoList);
        mVideoList.clear();
        mVideoList.add(newVideo);

        mBackupTheme = mTheme;
        mTheme = null;
        mBackupAudioTrack = mAudioTrack;
        mAudioTrack = null;
        restoreTimeline();

        // Editing starts at time 0.
        seekVideo(0);
        mProgress = 0;
    }

    @Override
    public void leaveEditMode(boolean save) {
        if (save) {
            // With save, the edited copy replaces the entry at mEditingVideoIndex; otherwise the
            // original entry comes back unchanged.
            mBackupList.set(mEditingVideoIndex, mVideoList.get(0));
        }

        mVideoList.clear();
        mVideoList.addAll(mBackupList);
        mBackupList.clear();

        mTheme = mBackupTheme;
        mBackupTheme = null;
        mAudioTrack = mBackupAudioTrack;
        mBackupAudioTrack = null;
        // Rebuilds the full timeline from the restored fields before the editing index is reset to
        // -1.
        restoreTimeline();
        mEditingVideoIndex = -1;

        seekVideo(0);
        mProgress = 0;
    }

    /**
     * Rebuilds video track 0 from mVideoList with each item's stored trim and filter, then the
     * theme, music and transitions. Order matters: the theme may add a title clip that shifts the
     * track indexes used for transitions, and the music length follows the final video length.
     */
    private void restoreTimeline() {
        // remove all clip first
        mTimeline.getVideoTrackByIndex(0).removeAllClips();

        for (VideoItem videoItem : mVideoList) {
            NvsVideoClip videoClip = mTimeline.getVideoTrackByIndex(0).appendClip(videoItem.getPath());
            trim(videoClip, videoItem, videoItem.getStartTime(), videoItem.getEndTime());
            applyFilter(videoClip, videoItem, videoItem.getFilter());
        }

        if (mTheme != null) {
            // applyTheme clears mAudioTrack, so the user's music is held aside and put back.
            AudioItem audioTrack = mAudioTrack;
            applyTheme(mTheme);
            mAudioTrack = audioTrack;
        } else {
            mTimeline.removeCurrentTheme();
        }
        applyBackgroundMusic();

        // One transition per pair of neighbours; the last item has nothing after it.
        for (int index = 0; index < mVideoList.size() - 1; ++index) {
            applyVideoTransition(index, mVideoList.get(index).getTransition(), false, false);
        }
    }

    @Override
    public void moveVideo(VideoItem itemToMove, int from, int to) {
        mVideoList.remove(from);
        mVideoList.add(to, itemToMove);

        // Both positions go through the title offset, since the list and the track differ by one
        // when a title clip exists.
        mTimeline.getVideoTrackByIndex(0).moveClip(getIndexInTimeline(from), getIndexInTimeline(to));

        // reset transitions
        for (int index = 0; index < mVideoList.size() - 1; ++index) {
            applyVideoTransition(index, mVideoList.get(index).getTransition(), false, false);
        }

        // Filters from the lowest moved position on are set again, because closing filters are
        // timeline effects placed at clip times that the move changed.
        restoreFilter(Math.min(from, to));
        reloadVideo(false);
    }

    @Override
    public void changeResolutionRatio(AspectRatio ratio) {
        // Forces a new canvas size for the chosen ratio and returns to the start.
        updateResolution(ratio.getRatio(), true);
        seekVideo(0);
    }

    @Override
    public void playVideo() {
        // Resumes from the engine's current position rather than from mProgress.
        long seamlessStartTimeUs = mStreamingContext.getTimelineCurrentPosition(mTimeline);
        mStreamingContext.playbackTimeline(mTimeline, seamlessStartTimeUs, -1, 1,
                true, 64);
    }

    @Override
    public void pauseVideo() {
        // Stops the engine only during playback, so a running compile is not interrupted here.
        if (!isPlaying()) {
            return;
        }

        mStreamingContext.stop();
    }

    @Override
    public void seekVideo(long timeMs) {
        // StreamingEngine: milliseconds to microseconds just use `* 1000`
        mStreamingContext.seekTimeline(mTimeline, timeMs * 1000,
                1, 0);
    }

    @Override
    public boolean isPlaying() {
        return mStreamingContext.getStreamingEngineState() == NvsStreamingContext.STREAMING_ENGINE_STATE_PLAYBACK;
    }

    @Override
    public boolean isSaving() {
        return mStreamingContext.getStreamingEngineState() == NvsStreamingContext.STREAMING_ENGINE_STATE_COMPILE;
    }

    @Override
    public long getStartTimeMs(int index) {
        index = getIndexInTimeline(index);
        long startTimeMs = mTimeline.getVideoTrackByIndex(0).getClipByIndex(index).getInPoint() / 1000;
        // index is already a track index here, so index - 1 is the clip before, which may be the
        // title clip.
        if (index > 0) {
            if (mTimeline.getVideoTrackByIndex(0).getTransitionBySourceClipIndex(index - 1) != null) {
                startTimeMs += TRANSITION_DURATION_MS / 2;
            }
        }
        return startTimeMs;
    }

    @Override
    public long getEndTimeMs(int index) {
        // Mirror of getStartTimeMs: the out point moves earlier by half a transition when one
        // follows the clip.
        index = getIndexInTimeline(index);
        long endTimeMs = mTimeline.getVideoTrackByIndex(0).getClipByIndex(index).getOutPoint() / 1000;
        if (mTimeline.getVideoTrackByIndex(0).getTransitionBySourceClipIndex(index) != null) {
            endTimeMs -= TRANSITION_DURATION_MS / 2;
        }
        return endTimeMs;
    }

    @Override
    public long getDurationMs() {
        return mTimeline.getDuration() / 1000;
    }

    @Override
    public void trim(int index, long startTime, long endTime) {
        Log.d("test", "trim: " + startTime + ", " + endTime);
        NvsVideoClip videoClip = getClipByIndex(index);
        VideoItem videoItem = mVideoList.get(index);
        trim(videoClip, videoItem, startTime, endTime);
    }

    private void trim(NvsVideoClip videoClip, VideoItem videoItem, long startTime, long endTime) {
        // Stored on the item first so restoreTimeline can apply the same trim; the engine takes
        // microseconds, e.g. 1500 becomes 1,500,000.
        videoItem.setTrimTime(startTime, endTime);

        videoClip.changeTrimInPoint(startTime * 1000, true);
        videoClip.changeTrimOutPoint(endTime * 1000, true);
    }

    /**
     * With play, restarts from 0; otherwise re-seeks to the current position and pauses so the
     * window redraws the edited timeline.
     */
    private void reloadVideo(boolean play) {
        if (play) {
            seekVideo(0);
            playVideo();
        } else {
            seekVideo(getPosition());
            pauseVideo();
        }
    }

    @Override
    public void removeVideo(int index) {
        VideoItem videoItem = mVideoList.remove(index);
        // A closing filter's timeline effect is not attached to the clip, so it is removed along
        // with the item.
        if (videoItem.getTimelineVideoFx() != null) {
            mTimeline.removeTimelineVideoFx(videoItem.getTimelineVideoFx());
        }
        // The old list position still maps to the right track clip because removing a user clip
        // does not change hasThemeTitle.
        mTimeline.getVideoTrackByIndex(0).removeClip(getIndexInTimeline(index), false);

        // Later clips moved earlier, so their filters, including timeline-placed closing ones, are
        // applied again from this position on.
        restoreFilter(index);
        // Seeks to the start of the item before the removed one, or of the first item when the
        // first was removed.
        seekVideo(getStartTimeMs(Math.max(0, index - 1)));
        reloadVideo(false);
    }

    @Override
    public List<Transition> getSupportTransitions() {
        return mNvsPackageLoader.getTransitions();
    }

    @Override
    public void unmuteVideo() {
        setVideoVolume(mLastVideoVolume);
    }

    @Override
    public int getVideoVolume() {
        // Inverse of setVideoVolume's mapping: gain 1.0 reads as 50 and 2.0 as 100; only the left
        // channel is read since both are set equal.
        return (int) (mTimeline.getVideoTrackByIndex(0).getVolumeGain().leftVolume / 2 * 100);
    }

    @Override
    public void setVideoVolume(int volume) {
        // 0 mutes without replacing the remembered level, so unmuting returns to the last audible
        // value.
        if (volume > 0) {
            mLastVideoVolume = volume;
        }
        // Maps 0 to 100 onto a gain of 0 to 2, e.g. 50 to 1.0 and 75 to 1.5.
        float rightAndLeft = volume * 2 / 100f;
        mTimeline.getVideoTrackByIndex(0).setVolumeGain(rightAndLeft, rightAndLeft);
    }

    @Override
    public void unmuteAudio() {
        setAudioVolume(mLastAudioVolume);
    }

    @Override
    public int getAudioVolume() {
        // Reads whichever source setAudioVolume drives: the music track when user music is set,
        // else the theme music.
        float leftVolume = mAudioTrack != null ?
                mTimeline.getAudioTrackByIndex(0).getVolumeGain().leftVolume : mTimeline.getThemeMusicVolumeGain().leftVolume;
        return (int) (leftVolume / 2 * 100);
    }

    @Override
    public void setAudioVolume(int volume) {
        if (volume > 0) {
            mLastAudioVolume = volume;
        }
        float rightAndLeft = volume * 2 / 100f;
        // Only one music source is audible: user music silences theme music, and under a real
        // theme the music track is silenced; with neither, nothing changes.
        if (mAudioTrack != null) {
            mTimeline.getAudioTrackByIndex(0).setVolumeGain(rightAndLeft, rightAndLeft);
            mTimeline.setThemeMusicVolumeGain(0, 0);
        } else if (mTheme != null && !mTheme.isNone()) {
            mTimeline.setThemeMusicVolumeGain(rightAndLeft, rightAndLeft);
            mTimeline.getAudioTrackByIndex(0).setVolumeGain(0, 0);
        }
    }

    @Override
    public AudioItem getAudioTrack() {
        return mAudioTrack;
    }

    @Override
    public void applyVideoTransition(int position, Transition transition, boolean applyToAllClips) {
        // Calls from outside always preview the change.
        applyVideoTransition(position, transition, true, applyToAllClips);
    }

    /**
     * position is a list index whose transition leads into the next item; with applyToAllClips
     * each item gets the same transition and position only picks the spot to preview. A null
     * transition is stored as the first supported one and cleared on the track, a none transition
     * is stored and cleared, and any other uses its package id.
     */
    private void applyVideoTransition(int position, Transition transition, boolean preview, boolean applyToAllClips) {
        if (applyToAllClips) {
            for (int index = 0; index < mVideoList.size(); ++index) {
                applyVideoTransition(index, transition, false, false);
            }
        } else {
            mVideoList.get(position).setTransition(transition);
            if (transition == null) {
                mVideoList.get(position).setTransition(mNvsPackageLoader.getTransitions().get(0));
                mTimeline.getVideoTrackByIndex(0).setBuiltinTransition(getIndexInTimeline(position), "");
            } else if (transition.isNone()) {
                mTimeline.getVideoTrackByIndex(0).setBuiltinTransition(getIndexInTimeline(position), "");
            } else {
                mTimeline.getVideoTrackByIndex(0).setPackagedTransition(getIndexInTimeline(position), ((NvsTransition) transition).getId());
            }
        }

        if (preview) {
            // The preview is one transition long and centred on the clip's out point: for an out
            // point at 10 s it runs from 10 s minus half the transition to 10 s plus half.
            long transitionPosition = mTimeline.getVideoTrackByIndex(0).getClipByIndex(getIndexInTimeline(position)).getOutPoint() - TRANSITION_DURATION_MS * 1000 / 2;
            long playEndTime = transitionPosition + TRANSITION_DURATION_MS * 1000;
            mStreamingContext.playbackTimeline(mTimeline, transitionPosition, playEndTime, 1,
                    true, 64);
            // The seek lands on the out point itself, turned back into milliseconds.
            seekVideo((transitionPosition + TRANSITION_DURATION_MS / 2 * 1000) / 1000);
        }
    }

    @Override
    public List<Filter> getSupportFilters() {
        return mNvsPackageLoader.getFilters();
    }

    private NvsVideoClip getClipByIndex(int index) {
        return mTimeline.getVideoTrackByIndex(0).getClipByIndex(getIndexInTimeline(index));
    }

    /**
     * A theme title clip, when present, takes track slot 0, so list index 0 becomes track index 1.
     */
    private int getIndexInTimeline(int index) {
        return hasThemeTitle() ? index + 1 : index;
    }

    @Override
    public boolean hasThemeTitle() {
        return mTimeline.getVideoTrackByIndex(0).getClipByIndex(0).getRoleInTheme() == 1;
    }

    @Override
    public String getThemeTitle() {
        // Returns the text only when the first caption has role 1, the role hasThemeTitle uses for
        // the title clip; otherwise null.
        NvsTimelineCaption caption = mTimeline.getFirstCaption();
        if (caption.getRoleInTheme() == 1) {
            return caption.getText();
        }

        return null;
    }

    @Override
    public void setThemeTitle(String newTitle) {
        // An empty title becomes a single space before it is set.
        if (TextUtils.isEmpty(newTitle)) {
            newTitle = " ";
        }
        mTimeline.setThemeTitleCaptionText(newTitle);
        // mTheme must be set here, since it is cast and read without a null check; the theme is
        // applied again so the new text shows, then playback restarts from 0.
        String videoFxId = ((NvsTheme) mTheme).getId();
        if (videoFxId != null) {
            mTimeline.applyTheme(videoFxId);
        }
        reloadVideo(true);
    }

    @Override
    public void applyVideoFilter(Filter filter, boolean forAll) {
        pauseVideo();

        // Without forAll the filter goes to the first clip whose out point is at or after the
        // playhead; with clips ending at 5 s and 12 s and progress 7000 ms, the second clip gets
        // it.
        if (!forAll) {
            long currentTimeUs = mProgress * 1000;
            for (int index = 0; index < mVideoList.size(); ++index) {
                if (currentTimeUs > getClipByIndex(index).getOutPoint()) {
                    continue;
                }

                applyFilter(getClipByIndex(index), mVideoList.get(index), filter);
                break;
            }
        } else {
            for (int index = 0; index < mVideoList.size(); ++index) {
                applyFilter(getClipByIndex(index), mVideoList.get(index), filter);
            }
        }

        reloadVideo(false);
    }

    /**
     * Applies each item's stored filter again from fromIndex to the end, so clip and timeline
     * effects match the current clip positions.
     */
    private void restoreFilter(int fromIndex) {
        for (int index = fromIndex; index < mVideoList.size(); ++index) {
            VideoItem videoItem = mVideoList.get(index);
            applyFilter(getClipByIndex(index), videoItem, videoItem.getFilter());
        }
    }

    /**
     * Stores the filter on the item, then removes the item's timeline effect and every clip effect
     * before adding the new one, so filters never stack; a null or none filter leaves the clip
     * without effects.
     */
    private void applyFilter(NvsVideoClip videoClip, VideoItem videoItem, Filter filter) {
        videoItem.setFilter(filter);

        NvsTimelineVideoFx timelineVideoFx = videoItem.getTimelineVideoFx();
        if (timelineVideoFx != null) {
            mTimeline.removeTimelineVideoFx(timelineVideoFx);
            videoItem.setTimelineVideoFx(null);
        }

        videoClip.removeAllFx();
        if (filter != null && !filter.isNone()) {
            String videoFxName = ((NvsFilter) filter).getId();
            // "Cartoon" is added as a builtin effect; other ids that are not closing filters are
            // added as package effects.
            if (videoFxName.equals("Cartoon")) {
                videoClip.appendBuiltinFx(videoFxName);
            } else if (NvsFilter.isVideoFilterClosing(videoFxName)) {
                // closing filters cover at most the last three seconds of the clip
                long startTime = Math.max(videoClip.getInPoint(), videoClip.getOutPoint() - 3000000);
                // A clip from 10 s to 12 s gets the effect for all 2 s, one from 10 s to 20 s from
                // 17 s on; the effect is kept on the item so it can be removed later.
                NvsTimelineVideoFx timelineVideoFx1 = mTimeline.addPackagedTimelineVideoFx(startTime,
                        videoClip.getOutPoint() - startTime, videoFxName);
                if (timelineVideoFx1 != null) {
                    videoItem.setTimelineVideoFx(timelineVideoFx1);
                }
            } else {
                videoClip.appendPackagedFx(videoFxName);
            }
        }
    }

    @Override
    public List<Theme> getSupportThemes() {
        // The theme list depends on whether any listed video's shorter side exceeds the 4K size.
        return mNvsPackageLoader.getThemes(
                countVideoIfBiggerThan(getVideos(), Resolution.Resolution_4K) > 0);
    }

    @Override
    public void applyTheme(Theme theme) {
        // mTheme is set before applyBackgroundMusic so the volume step inside it routes the level
        // to theme music; choosing a theme drops user music and empties the music track.
        mTheme = theme;
        mAudioTrack = null;
        applyBackgroundMusic();

        String videoFxId = ((NvsTheme) theme).getId();
        Transition transition = getSupportTransitions().get(0);
        // A null id stands for no theme, so the current one is removed.
        if (videoFxId != null) {
            mTimeline.applyTheme(videoFxId);

            // For each pair, the track's transition package id is compared with the item's stored
            // transition id; when either is missing or they differ, the item records the default
            // first transition.
            for (int index = 0; index < mVideoList.size() - 1; ++index) {
                NvsVideoTransition videoTransition = mTimeline.getVideoTrackByIndex(0).getTransitionBySourceClipIndex(getIndexInTimeline(index));
                String themeTransitionTitle = videoTransition == null ? null : videoTransition.getVideoTransitionPackageId();
                if (themeTransitionTitle == null
                        || mVideoList.get(index).getTransition() == null
                        || !themeTransitionTitle.equals(((NvsTransition) mVideoList.get(index).getTransition()).getId())) {
                    mVideoList.get(index).setTransition(transition);
                }
            }
        } else {
            mTimeline.removeCurrentTheme();
        }

        reloadVideo(true);
    }

    @Override
    public Theme getTheme() {
        return mTheme;
    }

    @Override
    public boolean hasAudioTrack() {
        // Music counts from user music or from any theme that is not none.
        return mAudioTrack != null || (mTheme != null && !mTheme.isNone());
    }

    @Override
    public boolean addAudioTrack(Context context, Uri uri) {
        // Only paths ending in .mp3 or .aac, in any letter case, are accepted; others return false
        // with the music unchanged.
        final String[] SUPPORTED_AUDIO_TYPE = {".mp3", ".aac"};
        // A null uri skips this block, removes user music and returns true.
        if (uri != null) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null);
            if (cursor == null) {
                throw new RuntimeException("cannot get cursor for: " + uri);
            }

            try {
                if (!cursor.moveToNext()) {
                    throw new RuntimeException("cannot find data for: " + uri);
                }

                String audioPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));

                if (!Arrays.stream(SUPPORTED_AUDIO_TYPE).anyMatch(suffix -> audioPath.toLowerCase().endsWith(suffix))) {
                    return false;
                }
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                // The DURATION column is milliseconds and the item keeps microseconds, e.g. 180000
                // becomes 180,000,000.
                long durationUs = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)) * 1000;

                mAudioTrack = new NvsAudioItem(audioPath, title, durationUs);
                applyBackgroundMusic();
                reloadVideo(false);

                return true;
            } catch (Exception e) {
                return false;
            } finally {
                cursor.close();
            }
        }

        mAudioTrack = null;
        applyBackgroundMusic();
        reloadVideo(false);
        return true;
    }

    /**
     * Refills audio track 0 with the user music laid back to back until it covers the video track,
     * then applies the volume so the new clips and any theme music get the right gains.
     */
    private void applyBackgroundMusic() {
        mTimeline.getAudioTrackByIndex(0).removeAllClips();
        long pos = 0;
        if (mAudioTrack != null) {
            // repeat the music until it covers the whole video track
            pos = mTimeline.getVideoTrackByIndex(0).getDuration();
            // With 25 s of video and 10 s of music the clips are 10, 10 and 5 s; only a cut clip
            // fades out, over the shorter of its length and 5 s, here the whole 5 s.
            do {
                long durationUs = Math.min(pos, mAudioTrack.getDuration());
                NvsAudioClip audioClip = mTimeline.getAudioTrackByIndex(0).appendClip(mAudioTrack.getPath(), 0, durationUs);
                if (durationUs != mAudioTrack.getDuration()) {
                    audioClip.setFadeOutDuration(Math.min(durationUs, 5000000));
                }

                pos -= durationUs;
                if (durationUs <= 0) {
                    // an empty audio track can't fill the remaining time
                    break;
                }
            } while (pos > 0);
        }

        setAudioVolume(mLastAudioVolume);
    }

    @Override
    public void saveVideo(Context context, String path, int height, OnVideoSaveStatedListener listener) {
        // Pauses first so the engine is free to compile; the callbacks are set before compiling
        // starts and reach listener on the caller's thread through handler.
        pauseVideo();

        Handler handler = new Handler();

        mStreamingContext.setCompileCallback(new NvsStreamingContext.CompileCallback() {
            @Override
            public void onCompileProgress(NvsTimeline timeline, int progress) {
                handler.post(() -> listener.onUpdateProgress(progress));
            }

            @Override
            public void onCompileFinished(NvsTimeline timeline) {

            }

            @Override
            public void onCompileFailed(NvsTimeline timeline) {
                handler.post(() -> listener.onVideoSaveFailed());
            }
        });

        // A true state means a cancelled compile, which deletes the file at path; false means it
        // finished. Either way the canvas then returns to the editing size.
        mStreamingContext.setCompileCallback2((timeline, state) -> handler.post(() -> {
            if (state) {
                Log.e("test", "cancel");
                new File(path).delete();
                listener.onVideoSaveCancelled();
            } else {
                Log.e("test", "saved");
                listener.onVideoSaved(path);
            }

            // reset the resolution
            changeResolutionRatio(mResolutionRatio);
        }));

        // height is the output's shorter side: 1080 gives 1920x1080 at ratio 16/9 and 1080x1920 at
        // 9/16.
        float ratio = getAspectRatio().getRatio();
        float width = ratio >= 1 ? height * ratio : height;
        float newHeight = ratio >= 1 ? height : height / ratio;
        changeVideoSize(width, newHeight);
        Log.d("test", "mTimeline.getVideoRes().imageHeight: " + mTimeline.getVideoRes().imageHeight);

        // The engine gets the rounded height actually set on the timeline, not the requested one.
        mStreamingContext.setCustomCompileVideoHeight(mTimeline.getVideoRes().imageHeight);
        mStreamingContext.compileTimeline(mTimeline, 0, mTimeline.getDuration(), path,
                256, 2, 320);

        // Sends the save settings to the analytics tracker right after compiling starts.
        AsusGalleryTracker.sendVideoEditorEvent(getVideos(), height, getAspectRatio(), getVideoVolume(), getAudioTrack(), getTheme());
    }

    @Override
    public void cancelSaveVideo() {
        // Stops the compile started by saveVideo.
        mStreamingContext.stop(1);
    }
}
