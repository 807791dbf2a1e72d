/*
 * Decodes a video file or asset through MediaCodec into an external OES texture, then draws each
 * frame into a RenderBuffer whose texture becomes this Texture's output, while an AudioTrack plays
 * the audio track paced against the same clock. initGL opens the source and builds the codecs,
 * surface and shader; until the InitDoneListener accepts it, startDecode, requestUpdate and
 * updateTextureGL do nothing and seekTo is deferred, and destroyGL tears it all down. The player
 * moves time through requestUpdate and seekTo, which map player time through a TimeController into
 * mFrameUs, a media position inside the trim range, looped when repeating. The decode thread holds
 * each decoded frame until mFrameUs reaches it, the audio thread waits on the same mFrameUs, and
 * the seek thread flushes and decodes forward to a target. Decode and seek share mDecoderLock, and
 * each thread stops through a one-element looping flag array.
 */
package com.teltario.microfilm.engine.texture;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.teltario.microfilm.engine.BufferUtils;
import com.teltario.microfilm.engine.RenderBuffer;
import com.teltario.microfilm.engine.Utils;
import com.teltario.microfilm.engine.controller.TimeControl;
import com.teltario.microfilm.engine.controller.TimeController;
import com.teltario.microfilm.preview.VideoEditorActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

import lombok.SneakyThrows;

public class VideoTexture extends Texture implements
    SurfaceTexture.OnFrameAvailableListener, TimeControl {
    private transient FrameReadyListener mListener;
    private transient SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private transient MediaCodec mDecoder;
    private transient MediaFormat mFormat;
    private transient DecodeThread mDecodeThread;
    private transient AudioDecodeThread mAudioDecodeThread;
    private MediaCodec mAudioDecoder;
    private MediaExtractor mAudioExtractor;
    private MediaFormat mAudioFormat;
    private AudioTrack mAudioTrack;
    /**
     * Activity id recorded at the end of initGL; updateTextureGL latches a new decoder frame only
     * while the current id still matches, or while encoding.
     */
    private int sEglContextId;
    /**
     * Set by onFrameAvailable once the SurfaceTexture receives a frame; nothing in this class
     * resets it, and isTextureValid requires it.
     */
    private transient boolean mIsFrameAvailable;
    private transient boolean mIsInitialized;
    /**
     * Marks that the frame listener is owed an answer; notifyFrameReady clears it, so one setting
     * produces at most one onFrameReady call.
     */
    private transient boolean mNeedReply;

    private transient int mWidth;
    private transient int mHeight;
    /**
     * Track duration in microseconds, read from the video format in rebuild; zero until then.
     */
    private transient long mDurationUs;
    /**
     * Trim bounds in microseconds; trim converts from milliseconds and clamps both to the
     * duration.
     */
    private long mStartTimeUs;
    private long mEndTimeUs;
    /**
     * True while playback time is shorter than the trim length; when not repeating, a false value
     * makes isTextureValid fail so the clip disappears past its end.
     */
    private transient boolean mInsideTrim;
    /**
     * Presentation time of the last frame released to the surface; SeekToThread compares targets
     * against it to skip seeks that would land on nearly the same frame.
     */
    private transient long mDecoderCurrentTimeUs;
    /**
     * Player time in microseconds before TimeController mapping; the decode thread reports it back
     * to the listener divided by 1000, as milliseconds.
     */
    private transient long mPlayerCurrentTimeUs;
    /**
     * Target media time the player is at; the decode thread holds frames until it reaches them and
     * the audio thread waits while its samples are later than it.
     */
    private transient long mFrameUs;
    /**
     * Estimated spacing between frames; SeekToThread sets it to 35000 when not positive, and the
     * decode thread replaces that value with the gap it measures between two consecutive outputs.
     */
    private long mFrameIntervalUs;
    private boolean mIsRepeat = true;
    private boolean mIsKeepEnd;
    private boolean mIsStop;
    /**
     * Seek time in milliseconds stored when seekTo runs before initialization; initGL replays it,
     * and flushAndSeekTo resets it to -1 on its first output frame.
     */
    private long mPendingSeekTime = -1;

    private transient int mOesTexture;
    private transient int mProgram;
    private transient int mXyzHandle;
    private transient int mUvHandle;
    /**
     * UV coordinates for the draw: first built from rotation only at scale 1, then rebuilt once by
     * correctTextureBuffer from the decoder's real output size.
     */
    private transient FloatBuffer mTextureBuffer;
    private transient String mFileName;
    private String TAG = "VideoTexture";
    private String mPath;
    private transient InitDoneListener mInitDoneListener;
    private transient MediaExtractor mExtractor;
    /**
     * False until correctTextureBuffer has run on a decoded frame; updateTextureGL draws nothing
     * before that.
     */
    private boolean mIsTextureReady;
    private int mRotation;
    /**
     * Zero disables audio entirely: startDecodeAudio and the audio part of flushAndSeekTo both
     * check it, and the first constructor leaves it at zero.
     */
    private float mVolume;
    private transient Thread mSeekToThread;
    /**
     * Kept open for plain file paths because both extractors read from its descriptor; destroyGL
     * closes it after the extractors are released.
     */
    private FileInputStream mFileInputStream;
    private boolean mIsUserVideo;
    /**
     * Serializes each pass of the decode loop with a whole SeekToThread run, so a seek flushes the
     * decoder only between decode iterations.
     */
    private final transient Object mDecoderLock = new Object();
    /**
     * Held for an audio thread's whole run, so a newly started audio thread waits until the
     * previous one has left its loop.
     */
    private final transient Object mAudioDecoderLock = new Object();
    /**
     * Offscreen target that the OES frame is drawn into; its texture is what this Texture exposes.
     */
    private transient RenderBuffer mRenderBuffer = new RenderBuffer();

    private TimeController mTimeController;

    /**
     * Set by startDecode; when true no audio thread is started and frames are latched whatever the
     * current activity id.
     */
    private boolean mIsEncode;

    /**
     * Builds a TimeController from the builder's defaults; mVolume stays zero, so this texture
     * never decodes audio.
     */
    public VideoTexture(Context context, String path,
        InitDoneListener initDoneListener) {
        super(context);
        mTimeController = new TimeController.Builder().build();
        mPath = path;
        mInitDoneListener = initDoneListener;
    }

    /**
     * The timeline nodes map player time to media time, and a nonzero volume enables audio
     * playback.
     */
    public VideoTexture(Context context, String path, List<TimeController.Node> nodes,
            float volume, InitDoneListener initDoneListener) {
        super(context);
        mIsUserVideo = true;
        mTimeController = new TimeController.Builder(nodes).build();
        mPath = path;
        mVolume = volume;
        mInitDoneListener = initDoneListener;
    }

    /**
     * Opens the source into a metadata retriever and two extractors, one per track kind, creates a
     * decoder for each track kind found, and derives rotation, duration, display size and the
     * first UV buffer. Track scanning stops once both a video and an audio track have been seen.
     * Any open or track failure is logged, the retriever released and the method returns early,
     * leaving size, duration and the UV buffer unset.
     */
    @SneakyThrows
    private void rebuild() {
        mFileName = new File(mPath).getName();
        TAG = "VideoTexture (" + mFileName + ")";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        mExtractor = new MediaExtractor();
        mAudioExtractor = new MediaExtractor();

        try {
            // Paths containing this marker are read as app assets through an AssetFileDescriptor,
            // whose start offset and length bound the entry inside the asset file; all other paths
            // are opened as files.
            if (mPath.contains("VIde0-ShOW/")) {
                AssetFileDescriptor afd = getContext().getAssets().openFd(mPath);
                retriever.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
                mExtractor.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
                mAudioExtractor.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
                // The asset descriptor is closed right after the data sources are set, unlike the
                // file stream, which stays open until destroyGL.
                afd.close();
            } else {
                mFileInputStream = new FileInputStream(mPath);
                retriever.setDataSource(mPath);
                mExtractor.setDataSource(mFileInputStream.getFD());
                mAudioExtractor.setDataSource(mFileInputStream.getFD());
            }
            Log.d(TAG, "setDataSource for video MediaExtractor:" + mExtractor
                + "\nsetDataSource for audio MediaExtractor:" + mAudioExtractor
                + "\npath:" + mPath);

            boolean isVideo = false;
            boolean isAudio = false;
            int numTracks = mExtractor.getTrackCount();
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = mExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    mExtractor.selectTrack(i);
                    // With this key set to 0 the decoder does not push blank buffers to the
                    // surface when stopped, so the last rendered frame stays in the texture.
                    format.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 0);
                    mFormat = format;
                    mDecoder = MediaCodec.createDecoderByType(mime);
                    isVideo = true;
                } else if (mime.startsWith("audio/")) {
                    mAudioExtractor.selectTrack(i);
                    mAudioFormat = format;
                    mAudioDecoder = MediaCodec.createDecoderByType(mime);
                    isAudio = true;
                }

                if (isVideo && isAudio) {
                    break;
                }
            }
            // Thrown inside the try, so it lands in the catch below, which logs and returns
            // instead of propagating.
            if (!isVideo) {
                throw new IllegalArgumentException("No video track found!");
            }
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Log.w(TAG, "rebuild: ", e);
            retriever.release();
            return;
        }

        // A missing or non-numeric rotation tag makes parseInt throw; the catch logs it and
        // rotation stays 0.
        int rotation = 0;
        try {
            String rotationStr = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rotation = Integer.parseInt(rotationStr);
        } catch (Exception e) {
            Log.w(TAG, "rebuild: ", e);
        }
        mDurationUs = mFormat.getLong(MediaFormat.KEY_DURATION);
        // A zero end means no end trim has been set yet, so the clip defaults to its full length.
        if (mEndTimeUs == 0) {
            mEndTimeUs = mDurationUs;
        }
        // For 90 or 270 degrees width and height are swapped so the reported size is the displayed
        // one; a 1920x1080 stream tagged 90 reports 1080x1920.
        if (rotation == 0 || rotation == 180) {
            mWidth = mFormat.getInteger(MediaFormat.KEY_WIDTH);
            mHeight = mFormat.getInteger(MediaFormat.KEY_HEIGHT);
        } else {
            mWidth = mFormat.getInteger(MediaFormat.KEY_HEIGHT);
            mHeight = mFormat.getInteger(MediaFormat.KEY_WIDTH);
        }
        mIsTextureReady = false;
        // Scale 1 in both axes until correctTextureBuffer knows the decoder's padded output size;
        // mIsTextureReady is reset so that correction runs again.
        mTextureBuffer = BufferUtils.generateRotatedTextureFlipBuffer(
             rotation, 1f, 1f);
        mRotation = rotation;

        retriever.release();
    }

    void setFrameReadyListener(FrameReadyListener listener) {
        mListener = listener;
    }

    /**
     * Returns at once while mIsInitialized holds; otherwise rebuild runs again, and all GL work
     * here must happen on the thread owning the GL context.
     */
    @Override
    public synchronized void initGL() {
        if (mIsInitialized) return;

        rebuild();

        // The OES texture is wrapped in a SurfaceTexture and a Surface; the video decoder renders
        // into that Surface, and onFrameAvailable reports each arriving frame.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mOesTexture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOesTexture);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        mSurfaceTexture = new SurfaceTexture(textures[0]);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
        // A configure or start failure is only logged; later decode and seek passes then hit the
        // codec's exceptions and their handlers stop those loops.
        try {
            mDecoder.configure(mFormat, mSurface, null, 0);
            mDecoder.start();
        } catch (Exception e) {
            Log.w(TAG, "Unexpectedly initGL: Exception:", e);
        }

        // The audio decoder gets no surface, so PCM comes back in output buffers that the audio
        // thread copies into the AudioTrack.
        if (mAudioDecoder != null) {
            mAudioDecoder.configure(mAudioFormat, null, null, 0);
            mAudioDecoder.start();
            // Four times the minimum buffer for stereo 16-bit PCM at the source sample rate;
            // getMinBufferSize returns a negative error code for unsupported parameters, in which
            // case a fixed byte count is used.
            int audioBufferSize = 4 * AudioTrack.getMinBufferSize(
                    mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (audioBufferSize <= 0) {
                audioBufferSize = 28224;
            }
            // A one-channel source plays as mono; every other channel count is given the stereo
            // layout.
            int channels = mAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    channels == 1 ?
                            AudioFormat.CHANNEL_OUT_MONO :
                            AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, audioBufferSize,
                    AudioTrack.MODE_STREAM);
        }

        // The render buffer is sized to the rotation-adjusted width and height; an already
        // initialized buffer is kept as it is.
        if (!mRenderBuffer.isInitialized()) {
            mRenderBuffer.init(getWidth(), getHeight());
        }
        setTexture(mRenderBuffer.getTexture());
        // The vertex shader passes positions and UVs through unchanged; the fragment shader
        // samples the external OES texture, which needs the image-external extension declared on
        // its first line.
        String vertex = "attribute vec4 aPosition;" +
                "attribute vec2 aTexCoord;" +
                "varying vec2 texCoordVar;" +
                "void main() {" +
                "    gl_Position = aPosition;" +
                "    texCoordVar = aTexCoord;" +
                "}";
        String fragment = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;" +
                "uniform samplerExternalOES texture;" +
                "varying vec2 texCoordVar;" +
                "void main() {" +
                "    gl_FragColor = texture2D(texture, texCoordVar);" +
                "}";
        // -1 is the failure value checked here; a missing attribute location below is treated as
        // fatal the same way.
        mProgram = Utils.createProgram(vertex, fragment);
        if (mProgram == -1) {
            throw new RuntimeException("Could not create program");
        }
        mXyzHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        if (mXyzHandle == -1) {
            throw new RuntimeException("Could not get aPosition");
        }
        mUvHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        if (mUvHandle == -1) {
            throw new RuntimeException("Could not get aTextureCoord");
        }

        // Remembers which activity was current when GL was set up, for the check in
        // updateTextureGL.
        sEglContextId = VideoEditorActivity.getActivityId();

        if (mInitDoneListener != null) {
            // mIsInitialized is set true only here, from the listener's answer. Without a listener,
            // every decode, seek and update call is rejected.
            mIsInitialized = mInitDoneListener.initDone(this);
        }
        // Replays a seek requested before initialization; if the listener refused initialization,
        // seekTo only stores the time again.
        if (mPendingSeekTime >= 0) {
            seekTo(mPendingSeekTime);
        }
    }

    /**
     * Deletes GL objects first, then signals the decode and seek threads to stop, stops the track
     * and waits for them, then releases extractors, stream, track, decoders and surface. A stop()
     * that throws is logged and the release still runs.
     */
    @Override
    public void destroyGL() {
        if (mRenderBuffer.isInitialized()) {
            mRenderBuffer.destroy();
        }
        int[] textures = new int[1];
        textures[0] = mOesTexture;
        GLES20.glDeleteTextures(1, textures, 0);
        GLES20.glDeleteProgram(mProgram);
        setTexture(-1);
        // Captured before stopDecode, which sets mAudioDecodeThread to null, so both threads can
        // still be joined below.
        Thread decodeThread = mDecodeThread;
        Thread audioThread = mAudioDecodeThread;
        stopDecode();
        if (mSeekToThread != null) {
            mSeekToThread.interrupt();
        }
        // Stopped before the waits: a write blocked on the paused track returns only then.
        if (mAudioTrack != null) {
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "destroyGL: ", e);
            }
        }
        joinQuietly(decodeThread);
        joinQuietly(audioThread);
        joinQuietly(mAudioDecodeThread);
        joinQuietly(mSeekToThread);
        // Released only after the threads have been joined, since the decode, audio and seek loops
        // all read from these extractors.
        if (mExtractor != null) {
            mExtractor.release();
            Log.d(TAG,"video MediaExtractor released:" + mExtractor);
            mExtractor = null;
        }
        if (mAudioExtractor != null) {
            mAudioExtractor.release();
            Log.d(TAG, "audio MediaExtractor released:" + mAudioExtractor);
            mAudioExtractor = null;
        }
        if (mFileInputStream != null) {
            com.teltario.gallery.common.Utils.closeSilently(mFileInputStream);
            Log.d(TAG,"video/audio datasource FileInputStream closed");
            mFileInputStream = null;
        }
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        // stop throws IllegalStateException when the codec was never started, for example after a
        // failed configure in initGL; release runs either way.
        if (mDecoder != null) {
            try {
                mDecoder.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "destroyGL: mDecoder ignore exception:" + Log.getStackTraceString(e));
            }
            mDecoder.release();
            mDecoder = null;
        }
        if (mAudioDecoder != null) {
            try {
                mAudioDecoder.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "destroyGL: mAudioDecoder ignore exception:" + Log.getStackTraceString(e));
            }
            mAudioDecoder.release();
            mAudioDecoder = null;
        }
        // The Surface and SurfaceTexture are released after the decoder that rendered into them.
        if (mSurface != null) {
            mSurface.release();
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        // With the flag cleared, the next initGL runs rebuild and recreates every codec and GL
        // object.
        mIsInitialized = false;
    }

    /**
     * A frame must have arrived, and either the clip repeats or playback is still inside the trim;
     * a non-repeating clip therefore turns invalid past its trimmed end.
     */
    @Override
    public boolean isTextureValid() {
        return super.isTextureValid() && mIsFrameAvailable
                                      && (mIsRepeat || mInsideTrim);
    }

    public long getDuration() {
        return mDurationUs;
    }

    /**
     * Takes milliseconds and stores microseconds clamped to the duration: trim(1000, 5000) on a 3
     * s clip stores 1,000,000 and 3,000,000. Before rebuild the duration is 0, so both bounds
     * clamp to 0 and rebuild then resets the end to the full length. Negative values throw, and
     * calls made while decoding are ignored.
     */
    public void trim(long timeStart, long timeEnd) {
        if (timeStart < 0 || timeEnd < 0) {
            throw new IllegalArgumentException(
                    "Trim fail (" + timeStart + "~" + timeEnd + ")");
        }
        if (isDecoding()) {
            LogE("Trim video while decoding.");
            return;
        }
        mStartTimeUs = Math.min(timeStart * 1000, mDurationUs);
        mEndTimeUs = Math.min(timeEnd * 1000, mDurationUs);
    }

    /**
     * Ignored while decoding, because the decode and seek loops read mIsRepeat on every pass.
     */
    public void setRepeat(boolean repeat) {
        if (repeat == mIsRepeat) return;
        if (isDecoding()) {
            LogE("Set repeat while decoding.");
            return;
        }
        mIsRepeat = repeat;
    }

    public void setKeepEnd(boolean keepEnd) {
        mIsKeepEnd = keepEnd;
    }

    /**
     * Clears the flag that stopDecode sets; startDecode returns early until this has been called.
     */
    public void setStartState() {
        mIsStop = false;
    }

    /**
     * Replaces any running decode thread with a new one and, unless encoding, starts audio
     * alongside it. Does nothing before initialization or while the stop flag from stopDecode is
     * still set.
     */
    public synchronized void startDecode(boolean isEncoding) {
        if (!mIsInitialized) {
            LogE("startDecode before initialized");
            return;
        }
        if (mIsStop) {
            return;
        }
        mIsEncode = isEncoding;
        // DecodeThread overrides interrupt to clear its looping flag, so join waits until the old
        // loop notices and exits.
        if (mDecodeThread != null) {
            mDecodeThread.interrupt();
            try {
                mDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mDecodeThread = new DecodeThread();
        mDecodeThread.start();

        // Encoding renders frames only; no audio thread is started.
        if (!isEncoding) {
            startDecodeAudio();
        }
    }

    /**
     * Starts an audio thread when an audio track exists and the volume is nonzero. It shares the
     * decode thread's looping array, so stopping video also stops audio; it needs mDecodeThread
     * set, and the NullPointerException otherwise raised is caught.
     */
    public void startDecodeAudio() {
        if (mAudioDecoder != null && mVolume != 0) {
            mAudioTrack.setVolume(mVolume);
            try {
                mAudioDecodeThread = new AudioDecodeThread(mDecodeThread.getLooping());
                mAudioDecodeThread.start();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the stop flag before the initialization check, so even an early call blocks later
     * startDecode calls until setStartState.
     */
    public void stopDecode() {
        mIsStop = true;
        if (!mIsInitialized) {
            LogE("stopDecode before initialized");
            return;
        }
        // The track is paused before the audio thread is told to stop, and setting
        // mAudioDecodeThread to null makes that thread's mAudioDecodeThread == this check fail, so
        // its loops end.
        if (isDecoding()) {
            mDecodeThread.interrupt();
            AudioDecodeThread audioDecodeThread = mAudioDecodeThread;
            if (audioDecodeThread != null) {
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    mAudioTrack.pause();
                }
                audioDecodeThread.interrupt();
                mAudioDecodeThread = null;
            }
        }
    }

    /**
     * Takes player time in milliseconds. When not decoding it answers the listener at once with
     * the same time; otherwise it moves mFrameUs, and the decode thread answers once a matching
     * frame is shown.
     */
    public synchronized void requestUpdate(long time) {
        if (!mIsInitialized) {
            LogE("requestUpdate before initialized");
            return;
        }
        mNeedReply = true;
        if (!isDecoding()) {
            notifyFrameReady(time);
            return;
        }
        mPlayerCurrentTimeUs = time * 1000;
        long playbackTimeUs = mTimeController.getTime(mPlayerCurrentTimeUs);
        // Without repeat the frame is simply offset from the trim start. With repeat it wraps
        // inside the trim: start 2,000,000, end 6,000,000 and playback 9,000,000 give 9,000,000 %
        // 4,000,000 + 2,000,000 = 3,000,000. Equal bounds skip the modulo, which would otherwise
        // divide by zero.
        if (!mIsRepeat) {
            mFrameUs = mStartTimeUs + playbackTimeUs;
        } else {
            mFrameUs = mEndTimeUs == mStartTimeUs ? mStartTimeUs : playbackTimeUs % (mEndTimeUs - mStartTimeUs) + mStartTimeUs;
        }
        checkInsideTrim(playbackTimeUs);
    }

    /**
     * A seek that is skipped when the target is within two frame intervals of the current frame.
     */
    public synchronized Thread seekTo(long timeMs) {
        return seekTo(timeMs, false);
    }

    /**
     * Maps the player time the same way as requestUpdate and starts a SeekToThread to decode up to
     * it, returning the thread so callers can join it. Returns null when deferred before
     * initialization, while decoding, or when a non-repeating clip is outside its trim.
     */
    public synchronized Thread seekTo(long timeMs, boolean isForceSeeking) {
        if (!mIsInitialized) {
            LogE("seekTo before initialized");
            mPendingSeekTime = timeMs;
            return null;
        }

        if (isDecoding()) {
            LogE("seekTo(" + timeMs + ") while playing.");
            return null;
        }

        mPlayerCurrentTimeUs = timeMs * 1000;
        long playbackTimeUs = mTimeController.getTime(mPlayerCurrentTimeUs);
        if (!mIsRepeat) {
            mFrameUs = mStartTimeUs + playbackTimeUs;
        } else {
            mFrameUs = mEndTimeUs == mStartTimeUs ? mStartTimeUs : playbackTimeUs % (mEndTimeUs - mStartTimeUs) + mStartTimeUs;
        }
        checkInsideTrim(playbackTimeUs);

        if (!mInsideTrim && !mIsRepeat) {
            return null;
        }

        // The previous seek is told to stop, but the new thread still waits on mDecoderLock until
        // the old run releases it.
        if (mSeekToThread != null && mSeekToThread.isAlive()) {
            mSeekToThread.interrupt();
        }
        mSeekToThread = new SeekToThread(mFrameUs, isForceSeeking);
        mSeekToThread.start();
        return mSeekToThread;
    }

    /**
     * Latches the newest decoder frame into the OES texture and draws it as a full quad into the
     * render buffer through mTextureBuffer. Returns false without drawing until initialized,
     * corrected and valid; must run on the GL thread.
     */
    public boolean updateTextureGL() {
        if (!mIsInitialized || !mIsTextureReady) return false;

        if (!isTextureValid()) return false;

        // When the activity id has changed and not encoding, the latch is skipped and the quad is
        // drawn from the image already in the texture.
        if (sEglContextId == VideoEditorActivity.getActivityId() || mIsEncode) {
            mSurfaceTexture.updateTexImage();
        }

        mRenderBuffer.bind();

        GLES20.glUseProgram(mProgram);
        GLES20.glEnableVertexAttribArray(mXyzHandle);
        // Two floats per vertex, so the stride is 2 * 4 = 8 bytes; the UV buffer below uses the
        // same layout.
        GLES20.glVertexAttribPointer(mXyzHandle, 2, GLES20.GL_FLOAT,
                false, 2 * 4, BufferUtils.SQUARE_V_BUFFER_FLIP);
        GLES20.glEnableVertexAttribArray(mUvHandle);
        GLES20.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT,
                false, 2 * 4, mTextureBuffer);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOesTexture);
        // Four vertices drawn as a triangle fan make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glDisableVertexAttribArray(mXyzHandle);
        GLES20.glDisableVertexAttribArray(mUvHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        mRenderBuffer.unbind();

        return true;
    }

    /**
     * Source and output sizes are both the rotation-adjusted size computed in rebuild.
     */
    @Override
    public int getSourceWidth() {
        return mWidth;
    }

    @Override
    public int getSourceHeight() {
        return mHeight;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * The decode thread exits once its loop ends, so this turns false on its own after a
     * non-repeating clip reaches its end.
     */
    public boolean isDecoding() {
        return mDecodeThread != null && mDecodeThread.isAlive();
    }

    /**
     * May be called on another thread; it only sets the flag, and the actual latch happens in
     * updateTextureGL on the GL thread.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mIsFrameAvailable = true;
    }

    /**
     * Compares against the trim length: with a length of 4,000,000, playback at 3,999,999 is
     * inside and 4,000,000 is not.
     */
    private void checkInsideTrim(long playbackTimeUs) {
        mInsideTrim = playbackTimeUs < mEndTimeUs - mStartTimeUs;
    }

    /**
     * Flushes the video decoder, seeks the extractor to the sync sample at or before the target
     * and decodes forward until an output reaches the target, rendering every output along the
     * way. Then it does the same for audio and restarts the track. looping[0] is the caller's stop
     * flag; codec errors clear it. Example: target 3,050,000 with a key frame at 3,000,000 and
     * 40,000 µs spacing renders 3,000,000 and 3,040,000 and stops at 3,080,000.
     */
    private void flushAndSeekTo(long targetTimeUs, boolean[] looping) {
        try {
            mDecoder.flush();
            MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
            mExtractor.seekTo(targetTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            boolean outputDone = false;
            boolean inputDone = false;
            int extractedFrames = 0;
            while (looping[0]) {
                if (!inputDone) {
                    // Ten millisecond timeouts keep each pass short, so looping[0] is rechecked
                    // regularly.
                    int inputIndex = mDecoder.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {
                        ByteBuffer buffer = mDecoder.getInputBuffer(inputIndex);
                        int size = mExtractor.readSampleData(buffer, 0);
                        if (size > 0) {
                            long presentationTimeUs = mExtractor.getSampleTime();
                            mDecoder.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, 0);
                            mExtractor.advance();
                            extractedFrames++;
                        } else {
                            mDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }

                int outputIndex = mDecoder.dequeueOutputBuffer(videoInfo, 10000);
                // Negative results such as try-again or format-changed just start another pass.
                if (outputIndex < 0) continue;

                // The first output after a deferred seek clears the pending time and skips the UV
                // correction; any other output lets correctTextureBuffer run its one-time fix.
                if (mPendingSeekTime < 0) {
                    correctTextureBuffer();
                } else {
                    mPendingSeekTime = -1;
                }

                boolean isArrived = videoInfo.presentationTimeUs >= targetTimeUs;
                if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
                // Every output is rendered, so intermediate frames reach the surface too, ending
                // on the one at or past the target.
                mDecoder.releaseOutputBuffer(outputIndex, true);
                // The end-of-stream buffer's time is not recorded as the current frame.
                if (!outputDone) {
                    mDecoderCurrentTimeUs = videoInfo.presentationTimeUs;
                }
                if (isArrived || outputDone) break;
            }

            // Audio is only resynced when it would be playing: an audio track, nonzero volume, not
            // encoding and not stopped.
            if (mAudioDecoder != null && mVolume != 0 && !mIsEncode && looping[0]) {
                // On the decode thread the audio thread is stopped before the audio codec is
                // flushed, and a new one is started once the seek is done.
                AudioDecodeThread audioThread = mAudioDecodeThread;
                // Only the decode thread joins and restarts the audio thread; when SeekToThread
                // runs this, no audio thread is joined or started.
                boolean restartAudio = audioThread != null && Thread.currentThread() == mDecodeThread;
                if (restartAudio) {
                    mAudioDecodeThread = null;
                    joinQuietly(audioThread);
                }
                MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
                // The audio extractor seeks to the same target; decoded audio before it is
                // discarded rather than played.
                mAudioExtractor.seekTo(targetTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                mAudioDecoder.flush();
                inputDone = false;
                while (looping[0]) {
                    if (!inputDone) {
                        int inputIndex = mAudioDecoder.dequeueInputBuffer(10000);
                        if (inputIndex >= 0) {
                            ByteBuffer buffer = mAudioDecoder.getInputBuffer(inputIndex);
                            int size = mAudioExtractor.readSampleData(buffer, 0);
                            if (size > 0) {
                                long presentationTimeUs = mAudioExtractor.getSampleTime();
                                mAudioDecoder.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, 0);
                                mAudioExtractor.advance();
                            } else {
                                mAudioDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            }
                        }
                    }

                    int outputIndex = mAudioDecoder.dequeueOutputBuffer(audioInfo, 10000);
                    if (outputIndex >= 0) {
                        boolean audioDone = (audioInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        // End of stream also counts as arrived, so a target beyond the audio's end
                        // still finishes the loop.
                        boolean isArrived = audioInfo.presentationTimeUs >= targetTimeUs || audioDone;
                        mAudioDecoder.releaseOutputBuffer(outputIndex, false);

                        // Flushing drops PCM queued before the seek, and play resumes the track,
                        // which stopDecode may have paused.
                        if (isArrived) {
                            mAudioTrack.flush();
                            mAudioTrack.play();
                            break;
                        }
                    }
                }
                if (restartAudio && looping[0]) {
                    startDecodeAudio();
                }
            }

            // too few samples extracted: restart from the trim start when repeating
            if (mIsRepeat && looping[0] && extractedFrames <= 1) {
                // The call seeks to mStartTimeUs; if that pass also queues one sample or fewer, it
                // calls itself again, until looping[0] is cleared.
                flushAndSeekTo(mStartTimeUs, looping);
            }
        } catch (IllegalStateException | NullPointerException e) {
            Log.w(TAG, "flushAndSeekTo: ", e);
            looping[0] = false;
        }
    }

    /**
     * Takes effect at the next requestUpdate or seekTo, which are the only callers of the mapping.
     */
    public void setTimeController(TimeController ctrl) {
        mTimeController = ctrl;
    }

    /**
     * Without a listener the flag stays set and nothing is sent.
     */
    private void notifyFrameReady(long time) {
        if (mNeedReply && mListener != null) {
            mNeedReply = false;
            mListener.onFrameReady(time, this);
        }
    }

    /**
     * Runs once per rebuild: it compares the stream's declared size with the decoder's output size
     * and scales the UVs to crop the padding. For 1920x1080 decoded as 1920x1088, width is the
     * limiting axis, widthFix is 1920 and heightFix 1080, so fixScaleX is 1920 / 1920 = 1 and
     * fixScaleY is 1080 / (1088 + 8 * 1.5) = 1080 / 1100, about 0.982.
     */
    private void correctTextureBuffer() {
        if (mIsTextureReady) return;
        int widthSrc = mFormat.getInteger(MediaFormat.KEY_WIDTH);
        int heightSrc = mFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int widthDec = mDecoder.getOutputFormat().getInteger(MediaFormat.KEY_WIDTH);
        int heightDec = mDecoder.getOutputFormat().getInteger(MediaFormat.KEY_HEIGHT);

        //sometimes widthDec < widthSrc, need correcting to (widthSrc, heightSrc)
        int widthDiff = widthDec - widthSrc;
        int heightDiff = heightDec - heightSrc;
        int widthFix;
        int heightFix;
        // The axis with the larger declared-to-decoded ratio is kept, and the other is derived
        // from it to preserve the source aspect ratio.
        if (widthSrc / (float)widthDec >= heightSrc / (float)heightDec) {
            widthFix = widthDiff < 0 ? widthDec : widthSrc;
            heightFix = (int)(heightSrc * widthFix / (float)widthSrc);
        } else {
            heightFix = heightDiff < 0 ? heightDec : heightSrc;
            widthFix = (int)(widthSrc * heightFix / (float)heightSrc);
        }
        // A decoded size equal to the fix gives a scale of exactly 1; a larger decoded size gives
        // a scale below 1.
        float fixScaleX = widthFix / (widthDec + (widthDec - widthFix) * 1.5f);
        float fixScaleY = heightFix / (heightDec + (heightDec - heightFix) * 1.5f);
        Log.i(TAG, "real: size = "
                + widthSrc + " x " + heightSrc);
        Log.w(TAG, "dequeueOutputBuffer FORMAT fix: size = "
                + widthDec + " x " + heightDec
                + ", fixScale = " + fixScaleX + " x " + fixScaleY);

        mTextureBuffer = BufferUtils.generateRotatedTextureFlipBuffer(
                 mRotation, fixScaleX, fixScaleY);
        mIsTextureReady = true;
    }

    private void LogE(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Accepts null; an interruption while waiting is printed and the method returns without
     * rethrowing.
     */
    private void joinQuietly(Thread thread) {
        if (thread == null) return;
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The returned value becomes mIsInitialized, so returning false leaves the texture inert.
     */
    public interface InitDoneListener {
        boolean initDone(VideoTexture videoTexture);
    }

    /**
     * Time is in milliseconds, matching what requestUpdate received.
     */
    interface FrameReadyListener {
        void onFrameReady(long timeMs, VideoTexture texture);
    }

    /**
     * Feeds the video decoder from the extractor and releases each output to the surface only when
     * playback has reached it, answering the frame listener as it goes. At the trim end it either
     * seeks back to the trim start or ends.
     */
    private class DecodeThread extends Thread {
        private final String TAG = VideoTexture.this.TAG + " DecodeThread";
        /**
         * A one-element array so flushAndSeekTo and the audio thread see the same stop flag as
         * this loop.
         */
        private boolean[] looping = {true};
        /**
         * The mFrameUs value recorded at the last non-end output; together with the last
         * presentation time it decides whether the hold below applies.
         */
        private long lastFrameUs;
        private long lastPresentationTimeUs;

        private DecodeThread() {
            setName(TAG);
        }

        @Override
        public void run() {
            try {
                MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
                final int TIMEOUT_USEC = 10000;
                boolean inputDone = false;
                long lastFrameAlignTime = -1;
                // Also stops on mIsStop, so stopDecode ends the loop even without an interrupt
                // call.
                while (looping[0] && !mIsStop) {
                    // The lock is taken per pass, so a SeekToThread can flush the decoder between
                    // two passes.
                    synchronized (mDecoderLock) {
                        if (!inputDone) {
                            int inputIndex = mDecoder.dequeueInputBuffer(TIMEOUT_USEC);
                            if (inputIndex >= 0) {
                                ByteBuffer buffer = mDecoder.getInputBuffer(inputIndex);
                                long sampleTime = mExtractor.getSampleTime();
                                int size = mExtractor.readSampleData(buffer, 0);
                                if (size <= 0) {
                                    mDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    inputDone = true;
                                } else {
                                    mDecoder.queueInputBuffer(inputIndex, 0, size, sampleTime, 0);
                                    mExtractor.advance();
                                }
                                buffer.clear();
                            }
                        }
                        int outputIndex = mDecoder.dequeueOutputBuffer(videoInfo, TIMEOUT_USEC);
                        if (outputIndex >= 0) {
                            // No-op after its first successful run, because mIsTextureReady gates
                            // it.
                            correctTextureBuffer();

                            ByteBuffer buffer = mDecoder.getOutputBuffer(outputIndex);
                            // With a Surface configured, getOutputBuffer can return null, which
                            // this check allows for.
                            if (videoInfo.size != 0 && buffer != null) {
                                buffer.position(videoInfo.offset);
                                buffer.limit(videoInfo.offset + videoInfo.size);
                            }
                            // Measures the interval only while it still holds the default from
                            // SeekToThread: the first output records its time, the next sets the
                            // interval to the gap.
                            if (mFrameIntervalUs == 35000) {
                                if (lastFrameAlignTime < 0) {
                                    lastFrameAlignTime = videoInfo.presentationTimeUs;
                                } else {
                                    mFrameIntervalUs = videoInfo.presentationTimeUs - lastFrameAlignTime;
                                    lastFrameAlignTime = videoInfo.presentationTimeUs;
                                }
                            }

                            // The frame counts as the end either at end of stream or once it is
                            // past the trim end.
                            boolean isEnd = (videoInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || videoInfo.presentationTimeUs > mEndTimeUs;
                            // When lastFrameUs is ahead of mFrameUs, because the player moved
                            // back, it is only resynced once presentation times also go backwards,
                            // as after a loop seek.
                            boolean isLastPassed = lastFrameUs > mFrameUs;
                            if (!isEnd) {
                                if (isLastPassed) {
                                    if (lastPresentationTimeUs > videoInfo.presentationTimeUs) {
                                        lastFrameUs = mFrameUs;
                                    }
                                } else {
                                    lastFrameUs = mFrameUs;
                                }
                                lastPresentationTimeUs = videoInfo.presentationTimeUs;
                            }
                            // hold the decoded frame until playback reaches it
                            for (int i = 0; looping[0] && !mIsStop; ++i) {
                                // Waits while the frame is later than mFrameUs plus i percent of
                                // an interval; the tolerance grows by one percent per 1 ms pass.
                                // Frame 3,100,000 against mFrameUs 3,000,000 with a 40,000
                                // interval and no player movement waits until i reaches 250.
                                if (!(videoInfo.presentationTimeUs > mFrameUs + mFrameIntervalUs * i / 100
                                    && lastFrameUs <= mFrameUs)) {
                                    break;
                                }
                                // Each waiting pass re-arms the reply and answers the listener, so
                                // the player keeps receiving frame-ready calls and can advance
                                // mFrameUs.
                                mNeedReply = true;
                                notifyFrameReady(mPlayerCurrentTimeUs / 1000);
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            // If stopped during the wait, the buffer is released without
                            // rendering.
                            if (looping[0]) {
                                mDecoder.releaseOutputBuffer(outputIndex, true);
                                notifyFrameReady(mPlayerCurrentTimeUs / 1000);

                                // At the end a repeating clip seeks back to the trim start and
                                // reopens input; otherwise the loop ends.
                                if (isEnd) {
                                    if (mIsRepeat) {
                                        flushAndSeekTo(mStartTimeUs, looping);
                                        inputDone = false;
                                    } else {
                                        looping[0] = false;
                                    }
                                } else {
                                    mDecoderCurrentTimeUs = videoInfo.presentationTimeUs;
                                }
                            } else {
                                mDecoder.releaseOutputBuffer(outputIndex, false);
                            }
                        }
                    }
                }
            } catch (IllegalStateException | NullPointerException e) {
                // Codec or extractor errors end the loop and clear the shared flag, which stops
                // the audio thread too.
                looping[0] = false;
                Log.w(TAG, "run: file", e);
                return;
            }
        }

        /**
         * Does not call Thread.interrupt, so a running Thread.sleep is not woken; the loops notice
         * the flag on their next check.
         */
        @Override
        public void interrupt() {
            looping[0] = false;
        }

        /**
         * Passed to the audio thread so both stop together.
         */
        public boolean[] getLooping() {
            return looping;
        }
    }

    /**
     * Decodes audio and writes PCM into the AudioTrack, holding each chunk while it is later than
     * mFrameUs. It runs until the shared flag clears, it is replaced as mAudioDecodeThread, or the
     * stream ends.
     */
    private class AudioDecodeThread extends Thread {
        private final String TAG = VideoTexture.this.TAG + " AudioDecodeThread";
        private boolean[] looping;

        public AudioDecodeThread(boolean[] looping) {
            setName(TAG);
            this.looping = looping;
        }

        @Override
        public void run() {
            // The whole run holds this lock, so a replacement thread started by startDecodeAudio
            // waits for this one to exit.
            synchronized (mAudioDecoderLock) {
                try {
                    MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
                    boolean inputDone = false;
                    // The track starts playing before any data is written.
                    mAudioTrack.play();
                    while (looping[0] && mAudioDecodeThread == this) {
                        if (!inputDone) {
                            // Up to five input buffers per pass, each waiting at most 1.5 ms, keep
                            // the decoder fed ahead of the output side.
                            for (int i = 0; i < 5; ++i) {
                                int inputIndex = mAudioDecoder.dequeueInputBuffer(1500);
                                if (inputIndex >= 0) {
                                    ByteBuffer buffer = mAudioDecoder.getInputBuffer(inputIndex);
                                    int size = mAudioExtractor.readSampleData(buffer, 0);
                                    // Only a negative size marks end of stream; a zero-size sample
                                    // is queued as an empty buffer.
                                    if (size < 0) {
                                        mAudioDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        buffer.clear();
                                        inputDone = true;
                                    } else {
                                        mAudioDecoder.queueInputBuffer(inputIndex, 0, size, mAudioExtractor.getSampleTime(), 0);
                                        buffer.clear();
                                        mAudioExtractor.advance();
                                    }
                                }
                            }
                        }
                        int outputIndex = mAudioDecoder.dequeueOutputBuffer(audioInfo, 10000);
                        // On a format change the playback rate is set from the extractor's sample
                        // rate.
                        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            Log.d(TAG, "New format " + mAudioDecoder.getOutputFormat());
                            mAudioTrack.setPlaybackRate(mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                        } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            Log.d(TAG, "dequeueOutputBuffer timed out!");
                        } else if (outputIndex >= 0) {
                            // audio is ahead of the current video frame, wait for it to catch up
                            while (looping[0] && mAudioDecodeThread == this && audioInfo.presentationTimeUs > mFrameUs) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            // The chunk is copied out before releasing the buffer; in stream mode
                            // the blocking write also paces this loop to playback speed.
                            ByteBuffer buffer = mAudioDecoder.getOutputBuffer(outputIndex);
                            byte[] chunk = new byte[audioInfo.size];
                            buffer.get(chunk);
                            buffer.clear();
                            if (chunk.length > 0) {
                                mAudioTrack.write(chunk, 0, chunk.length);
                            }
                            mAudioDecoder.releaseOutputBuffer(outputIndex, false);
                        }
                        // The thread ends at end of stream; when repeating, the decode thread's
                        // seek back to the trim start joins it and starts a fresh one.
                        if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }
                } catch (IllegalStateException | NullPointerException e) {
                    // If still current and running, it waits 500 ms and starts a replacement,
                    // which takes the lock once this run returns.
                    if (looping[0] && mAudioDecodeThread == this) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        startDecodeAudio();
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs one flushAndSeekTo to a target under mDecoderLock, and only when the target is far
     * enough from the current frame or the seek is forced.
     */
    public class SeekToThread extends Thread {
        public final String TAG = VideoTexture.this.TAG + " SeekToThread";
        private boolean[] looping = {true};
        private long targetUs;
        private final boolean forceSeeking;

        private SeekToThread(long targetUs, boolean forceSeeking) {
            setName(TAG + ".SeekTo" + getName());
            this.targetUs = targetUs;
            this.forceSeeking = forceSeeking;
        }

        @Override
        public void run() {
            // Holding the decoder lock for the whole seek keeps a decode pass from running in
            // between.
            synchronized (mDecoderLock) {
                // The default interval also tells the decode thread to measure the real one.
                if (mFrameIntervalUs <= 0L) {
                    mFrameIntervalUs = 35000L;
                }
                // Nearby targets are skipped: with an interval of 40,000 and the current frame at
                // 3,000,000, a target of 3,060,000 differs by 60,000, less than 80,000, so no seek
                // runs.
                boolean notTheSameFrame = forceSeeking
                            || Math.abs(targetUs - mDecoderCurrentTimeUs) >= mFrameIntervalUs * 2;
                if (looping[0] && notTheSameFrame) {
                    flushAndSeekTo(targetUs, looping);
                }
            }
        }

        /**
         * Clears only the flag; a seek already waiting on the lock returns without decoding once
         * it gets in.
         */
        @Override
        public void interrupt() {
            looping[0] = false;
        }
    }
}
