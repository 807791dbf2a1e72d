/*
 * Renders a time range of a video show frame by frame with a MixRenderer into a surface-input
 * H.264 encoder, then writes the encoded video, plus audio from AudioEncode, into an MP4 through
 * MediaMuxer. generateMovie drives the whole job: prepareEncoder sets up the codec, input surface,
 * muxer and renderer. A loop then draws each frame and drains encoded output after it. Finally end
 * of stream is signalled, audio is encoded into the same muxer, and everything is released. The
 * muxer is started inside drainEncoder on the first output format change, after setupAudioMuxer
 * has been given it.
 */
package com.teltario.microfilm.engine;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.teltario.microfilm.encode.AudioEncode;
import com.teltario.microfilm.encode.IProgress;
import com.teltario.microfilm.music.MusicInfo;
import com.teltario.microfilm.script.video.None;
import com.teltario.microfilm.script.video.VideoShow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

public class Encoder2 {
    private static final String TAG = "Encoder2";

    private Context mContext;
    private MediaCodec mMediaCodec;
    private MediaMuxer mMuxer;
    private InputSurface mISurface;
    private int mTrackIndex;
    private MediaCodec.BufferInfo mBufferInfo;
    private boolean mMuxerStarted;
    private boolean mAudioEncodeStarted;

    private long mStartMicroSec, mEndMicroSec;
    private int mWidth, mHeight, mBitRate;
    private RenderPlayer mPlayer;
    private VideoShow mVideoShow;
    private IProgress mIProgress;
    private AudioEncode mAudioEncode;

    /**
     * Volatile so that a cancelDecode call from another thread is seen by the frame loop and the
     * drain loop.
     */
    private volatile boolean mIsContinue = true;

    /**
     * Progress is split by weight: audio reports are scaled into [0, 0.5] and video progress is
     * mapped into [0.5, 1].
     */
    private float mAudioWeight = 0.5F;
    private float mVideoWeight = 1.F - mAudioWeight;

    /**
     * Static counter, so each call in the process gets its own temp file name.
     */
    private static int sOutputFileId = 0;

    public interface ISaveCallback {
        void onException(Encoder2 encoder, Exception e, File beforeSaveFile);

        void onSaveDone(Encoder2 encoder, String filePath);

        void onInterrupted(Encoder2 encoder);
    }

    public Encoder2(Context context, int width, int height, int bitRate, VideoShow.UserVideoInfo userVideoInfo, MusicInfo musicInfo) {
        mContext = context;
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;

        mAudioEncode = new AudioEncode(context, userVideoInfo, musicInfo);
        mPlayer = new RenderPlayer(new MixRenderer());
        mVideoShow = new None(context);
        mVideoShow.setPlayer(mPlayer, userVideoInfo);
    }

    public void setIProgress(IProgress IProgress) {
        mIProgress = IProgress;
    }

    public void cancelDecode() {
        mIsContinue = false;
    }

    /**
     * startMS and endMS are handled as microseconds. They are stored as mStartMicroSec and
     * mEndMicroSec, stepped by 33333 (one frame at 30 fps), and multiplied by 1000 to give
     * presentation times in nanoseconds.
     */
    public void generateMovie(long startMS, long endMS, ISaveCallback iSaveCallback) {
        mAudioEncodeStarted = false;
        mStartMicroSec = startMS;
        mEndMicroSec = endMS;

        File filesDir = new File(mContext.getFilesDir(), "VideoEditor");
        // If the subfolder can't be created, the app files directory itself is used.
        if (!filesDir.exists() && !filesDir.mkdir()) {
            filesDir = mContext.getFilesDir();
        }
        File beforeSaveFile = new File(filesDir, ".output_temp_" + (sOutputFileId++) + ".mp4");
        // Creates or truncates the temp file before the muxer opens it; a FileNotFoundException is
        // only logged.
        try (PrintWriter output_temp = new PrintWriter(beforeSaveFile)) {
            output_temp.print("");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        String outPutFile = beforeSaveFile.getAbsolutePath();
        File folder = beforeSaveFile.getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }


        Exception exception = null;
        try {
            prepareEncoder(beforeSaveFile);
            boolean hasFrame = false;

            // hasFrame stays true once any frame has drawn. Before the first successful draw, the
            // same timestamp is tried again instead of advancing.
            while (startMS < endMS && mIsContinue) {
                hasFrame |= generateFrame(mPlayer.getRenderer(), startMS);
                drainEncoder(false);
                if (hasFrame) {
                    startMS += 33333L;
                }
            }

            // When cancelled, end of stream and audio encoding are skipped.
            if (mIsContinue) {
                drainEncoder(true);

                mPlayer.getRenderer().stopDecode();
                mAudioEncode.doEncode(mContext, outPutFile, mMuxer);
            }

        } catch (Exception e) {
            exception = e;
            Log.e(TAG, "generateMovie: ", exception);
        }

        // GL teardown, encoder release and temp cleanup run whether or not an exception occurred.
        if (mPlayer.getRenderer() != null) {
            mPlayer.getRenderer().destroyGL();
        }

        releaseEncoder();
        // Only names without ".mp4" are removed, so the output file is kept for the handling
        // below.
        clearTemporaryFiles();

        // On error the callback gets the partial file if it exists. For both error and cancel the
        // file is deleted after the callback returns. On success the caller receives the path.
        if (exception != null || !mIsContinue) {
            if (iSaveCallback != null) {
                if (exception != null)
                    iSaveCallback.onException(this, exception, beforeSaveFile.exists() ? beforeSaveFile : null);
                else
                    iSaveCallback.onInterrupted(this);
            }
            if (beforeSaveFile.exists())
                beforeSaveFile.delete();
        } else if (iSaveCallback != null) {
            iSaveCallback.onSaveDone(Encoder2.this, outPutFile);
        }
    }


    private void prepareEncoder(File beforeSaveFile) throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();

        // The surface colour format means frames come from the input surface rather than from byte
        // buffers. The 30 fps setting matches the 33333 µs step.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface is created after configure and before start. makeCurrent binds its GL
        // context, so the renderer's drawing lands in the encoder.
        mISurface = new InputSurface(mMediaCodec.createInputSurface());
        mISurface.makeCurrent();
        mMediaCodec.start();

        mMuxer = new MediaMuxer(beforeSaveFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mTrackIndex = -1;
        mMuxerStarted = false;

        // The script is reset and the renderer seeked to the start (in milliseconds) before
        // decoding begins.
        mVideoShow.resetScript(mPlayer);

        MixRenderer mixRenderer = mPlayer.getRenderer();
        mixRenderer.onSizeChanged(mWidth, mHeight);
        mixRenderer.initTextureGL();
        mixRenderer.seekTo(mStartMicroSec / 1000);
        mixRenderer.startDecode(true);
    }

    private void releaseEncoder() {
        if (mMediaCodec != null) {
            try {
                // stop can throw if the codec was never started; the exception is only logged, so
                // release still runs.
                mMediaCodec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (mISurface != null) {
            mISurface.release();
            mISurface = null;
        }
        if (mMuxer != null) {
            try {
                // stop throws if the muxer never started, for example when cancelled before the
                // first format change.
                mMuxer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace(); // can't crash
            }
            try {
                mMuxer.release();
            } catch (RuntimeException e) {
                e.printStackTrace(); // can't crash
            }
            mMuxer = null;
        }
    }

    /**
     * With endOfStream false, this returns as soon as no output is ready, after a 1 µs wait. With
     * true, it keeps polling until the end-of-stream buffer arrives or the job is cancelled.
     */
    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            mMediaCodec.signalEndOfInputStream();
        }

        while (true && mIsContinue) {
            int outputBufferId = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 1L);
            if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Only one video track may be added; a second format change is treated as an
                // error.
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mMediaCodec.getOutputFormat();
                mTrackIndex = mMuxer.addTrack(newFormat);
                mAudioEncode.setupAudioMuxer(mContext, mMuxer, -1,
                        new IProgress() {
                            @Override
                            public void onProgress(float progress) {
                                if (!mAudioEncodeStarted)
                                    mAudioEncodeStarted = true;
                                if (mIProgress != null)
                                    mIProgress.onProgress(mAudioWeight * progress);
                            }
                        });

                // If cancellation arrives during audio setup, the muxer is left unstarted.
                if (mIsContinue) {
                    mMuxer.start();
                    mMuxerStarted = true;
                }
            } else if (outputBufferId < 0) {
                // other status codes are ignored
            } else {
                ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(outputBufferId);
                if (outputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + outputBufferId +
                            " was null");
                }

                // Codec config data is carried by the output format already passed to addTrack, so
                // it is not written as a sample.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // Restricts the buffer to the valid bytes that BufferInfo reports.
                    outputBuffer.position(mBufferInfo.offset);
                    outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);

                    mMuxer.writeSampleData(mTrackIndex, outputBuffer, mBufferInfo);
                }

                // Every dequeued buffer is returned to the codec, even when nothing was written.
                mMediaCodec.releaseOutputBuffer(outputBufferId, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private boolean generateFrame(MixRenderer mixRenderer, long timeUs) {
        boolean result;
        // drawGL takes milliseconds. If it returns false, short-circuiting skips both setting the
        // presentation time and swapping buffers.
        result = mixRenderer.drawGL(timeUs / 1000L, -1L);
        result = result && mISurface.setPresentationTime(timeUs * 1000) && mISurface.swapBuffers();

        // Video progress is reported only after the audio side has reported at least once.
        if (mIProgress != null && mAudioEncodeStarted) {
            float deltaUs = timeUs - mStartMicroSec;
            float encodeWidthUs = mEndMicroSec - mStartMicroSec;
            // Example: start 0, end 10,000,000 and time 5,000,000 give 0.5 + 0.5 × 0.5 + 0.01 =
            // 0.76; the value is capped at 1.
            float progress = mAudioWeight + (deltaUs / encodeWidthUs * mVideoWeight) + 0.01f;
            if (progress > 1.0f) {
                progress = 1.0f;
            }
            mIProgress.onProgress(progress);
        }

        return result;
    }

    private void clearTemporaryFiles() {
        File filesDir = new File(mContext.getFilesDir(), "VideoEditor");
        if (filesDir.exists() && filesDir.isDirectory()) {
            File[] temporaryFiles = filesDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Accepts every entry whose name lacks ".mp4", so all of them are deleted.
                    return !name.contains(".mp4");
                }
            });
            if (temporaryFiles != null) {
                for (File file : temporaryFiles) {
                    file.delete();
                }
            }
        }
    }
}
