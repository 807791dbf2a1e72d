// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The engine: one instance between init and close. Its licence is checked at init; the stand-in can verify no
 * vendor licence, so it always runs unlicensed (the real engine then marks its output) and installs no licensed
 * package. Playback only keeps the state and the position; compiling writes the timeline's first clip to the target.
 * Callbacks come on the main thread.
 */
public class NvsStreamingContext {
    private static final String TAG = "NvsStreamingContext";

    public static final int STREAMING_ENGINE_STATE_STOPPED = 0;
    public static final int STREAMING_ENGINE_STATE_CAPTUREPREVIEW = 1;
    public static final int STREAMING_ENGINE_STATE_CAPTURERECORDING = 2;
    public static final int STREAMING_ENGINE_STATE_PLAYBACK = 3;
    public static final int STREAMING_ENGINE_STATE_SEEKING = 4;
    public static final int STREAMING_ENGINE_STATE_COMPILE = 5;

    /**
     * Nothing here ever calls onPlaybackPreloadingCompletion, onPlaybackStopped or onPlaybackEOF,
     * since playback never advances or ends; the SDK reports these as playback preloads, stops and
     * reaches the end.
     */
    public interface PlaybackCallback {
        void onPlaybackPreloadingCompletion(NvsTimeline timeline);

        void onPlaybackStopped(NvsTimeline timeline);

        void onPlaybackEOF(NvsTimeline timeline);
    }

    public interface PlaybackCallback2 {
        void onPlaybackTimelinePosition(NvsTimeline timeline, long position);
    }

    public interface StreamingEngineCallback {
        void onStreamingEngineStateChanged(int state);

        /**
         * onFirstVideoFramePresented is never called here, because no frame is rendered.
         */
        void onFirstVideoFramePresented(NvsTimeline timeline);
    }

    public interface CompileCallback {
        void onCompileProgress(NvsTimeline timeline, int progress);

        void onCompileFinished(NvsTimeline timeline);

        void onCompileFailed(NvsTimeline timeline);
    }

    public interface CompileCallback2 {
        void onCompileCompleted(NvsTimeline timeline, boolean isCanceled);
    }

    private static NvsStreamingContext sInstance;

    final Context mContext;
    private final boolean mLicensed;
    private final NvsAssetPackageManager mAssetPackageManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlaybackCallback mPlaybackCallback;
    private PlaybackCallback2 mPlaybackCallback2;
    private StreamingEngineCallback mEngineCallback;
    private CompileCallback mCompileCallback;
    private CompileCallback2 mCompileCallback2;
    private int mState = STREAMING_ENGINE_STATE_STOPPED;
    private long mPosition;
    private int mCustomCompileVideoHeight;
    private volatile boolean mCompileCanceled;

    private NvsStreamingContext(Context context, boolean licensed) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mLicensed = licensed;
        mAssetPackageManager = new NvsAssetPackageManager(this);
    }

    public static synchronized NvsStreamingContext init(Context context, String licenseFilePath, int flags) {
        if (sInstance == null) {
            // The vendor's licence is signed by the vendor: the stand-in can verify none, so the engine runs
            // unlicensed whether or not a file is there.
            if (!licenseFileExists(context, licenseFilePath)) {
                Log.w(TAG, "no licence at " + licenseFilePath + ": the engine runs unlicensed");
            } else {
                Log.w(TAG, "licence " + licenseFilePath + " not verified: the engine runs unlicensed");
            }
            sInstance = new NvsStreamingContext(context, false);
        }
        return sInstance;
    }

    public static synchronized NvsStreamingContext getInstance() {
        return sInstance;
    }

    public static synchronized void close() {
        if (sInstance != null) {
            sInstance.stop();
            sInstance = null;
        }
    }

    static boolean licenseFileExists(Context context, String path) {
        if (path == null) {
            return false;
        }
        if (path.startsWith("assets:/")) {
            try (InputStream in = context.getAssets().open(path.substring("assets:/".length()))) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return new File(path).isFile();
    }

    boolean isLicensed() {
        return mLicensed;
    }

    public NvsAssetPackageManager getAssetPackageManager() {
        return mAssetPackageManager;
    }

    public NvsTimeline createTimeline(NvsVideoResolution videoEditRes, NvsRational videoFps,
            NvsAudioResolution audioEditRes) {
        if (videoEditRes == null || videoFps == null || audioEditRes == null
                || videoEditRes.imageWidth <= 0 || videoEditRes.imageHeight <= 0) {
            return null;
        }
        return new NvsTimeline(videoEditRes, videoFps, audioEditRes);
    }

    /**
     * Only stops the engine; the timeline itself is not released or changed, unlike in the SDK.
     */
    public boolean removeTimeline(NvsTimeline timeline) {
        stop();
        return timeline != null;
    }

    /**
     * Returns true without linking anything, so the live window shows no picture, where the SDK
     * renders the timeline into it.
     */
    public boolean connectTimelineWithLiveWindow(NvsTimeline timeline, NvsLiveWindow liveWindow) {
        return timeline != null && liveWindow != null;
    }

    public void setPlaybackCallback(PlaybackCallback callback) {
        mPlaybackCallback = callback;
    }

    public void setPlaybackCallback2(PlaybackCallback2 callback) {
        mPlaybackCallback2 = callback;
    }

    public void setStreamingEngineCallback(StreamingEngineCallback callback) {
        mEngineCallback = callback;
    }

    public void setCompileCallback(CompileCallback callback) {
        mCompileCallback = callback;
    }

    public void setCompileCallback2(CompileCallback2 callback) {
        mCompileCallback2 = callback;
    }

    public int getStreamingEngineState() {
        return mState;
    }

    private void setState(int state) {
        if (mState != state) {
            mState = state;
            final StreamingEngineCallback callback = mEngineCallback;
            if (callback != null) {
                mHandler.post(() -> callback.onStreamingEngineStateChanged(state));
            }
        }
    }

    /**
     * The timeline argument is ignored: one shared position is returned for any timeline.
     */
    public long getTimelineCurrentPosition(NvsTimeline timeline) {
        return mPosition;
    }

    /**
     * Only the clamped position is stored; unlike the SDK, no frame is decoded or shown at that
     * time.
     */
    public boolean seekTimeline(NvsTimeline timeline, long timestamp, int videoSizeMode, int flags) {
        if (timeline == null || mState == STREAMING_ENGINE_STATE_COMPILE) {
            return false;
        }
        mPosition = Math.max(0, Math.min(timestamp, timeline.getDuration()));
        return true;
    }

    /** Starts playback at startTime; with nothing to decode it stays at that position until stopped. */
    public boolean playbackTimeline(NvsTimeline timeline, long startTime, long endTime, int videoSizeMode,
            boolean preload, int flags) {
        if (timeline == null || mState == STREAMING_ENGINE_STATE_COMPILE) {
            return false;
        }
        mPosition = Math.max(0, Math.min(startTime, timeline.getDuration()));
        setState(STREAMING_ENGINE_STATE_PLAYBACK);
        final PlaybackCallback2 callback2 = mPlaybackCallback2;
        final long position = mPosition;
        if (callback2 != null) {
            mHandler.post(() -> callback2.onPlaybackTimelinePosition(timeline, position));
        }
        return true;
    }

    public void stop() {
        stop(0);
    }

    public void stop(int flags) {
        if (mState == STREAMING_ENGINE_STATE_COMPILE) {
            mCompileCanceled = true;
        } else {
            setState(STREAMING_ENGINE_STATE_STOPPED);
        }
    }

    public void setCustomCompileVideoHeight(int videoHeight) {
        mCustomCompileVideoHeight = videoHeight;
    }

    public int getCustomCompileVideoHeight() {
        return mCustomCompileVideoHeight;
    }

    /** Compiles on a worker thread: the first clip's file is written to outputFilePath. */
    public boolean compileTimeline(NvsTimeline timeline, long startTime, long endTime, String outputFilePath,
            int videoResolutionGrade, int videoBitrateGrade, int flags) {
        // startTime, endTime, the resolution and bitrate grades, flags and the custom compile
        // height are all ignored, and the output is a byte copy of the first clip's file, not an
        // encoding of the timeline as the SDK produces.
        if (timeline == null || outputFilePath == null || mState == STREAMING_ENGINE_STATE_COMPILE
                || timeline.getVideoTrackByIndex(0) == null || timeline.getVideoTrackByIndex(0).getClipCount() == 0) {
            return false;
        }
        final String source = timeline.getVideoTrackByIndex(0).getClipByIndex(0).getFilePath();
        final CompileCallback callback = mCompileCallback;
        final CompileCallback2 callback2 = mCompileCallback2;
        mCompileCanceled = false;
        setState(STREAMING_ENGINE_STATE_COMPILE);
        new Thread("NvsCompile") {
            @Override
            public void run() {
                File target = new File(outputFilePath);
                boolean ok = false;
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                File in = new File(source);
                try (InputStream input = new FileInputStream(in); OutputStream output = new FileOutputStream(target)) {
                    long total = Math.max(1, in.length());
                    long done = 0;
                    int last = -1;
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while (!mCompileCanceled && (n = input.read(buffer)) > 0) {
                        output.write(buffer, 0, n);
                        done += n;
                        final int progress = (int) (done * 100 / total);
                        if (progress != last && callback != null) {
                            last = progress;
                            mHandler.post(() -> callback.onCompileProgress(timeline, progress));
                        }
                    }
                    ok = !mCompileCanceled;
                } catch (IOException e) {
                    Log.w(TAG, "compile failed: " + e);
                }
                final boolean finished = ok;
                final boolean canceled = mCompileCanceled;
                mHandler.post(() -> {
                    setState(STREAMING_ENGINE_STATE_STOPPED);
                    if (finished) {
                        if (callback != null) {
                            callback.onCompileFinished(timeline);
                        }
                    } else if (!canceled && callback != null) {
                        callback.onCompileFailed(timeline);
                    }
                    if ((finished || canceled) && callback2 != null) {
                        callback2.onCompileCompleted(timeline, canceled);
                    }
                });
            }
        }.start();
        return true;
    }
}
