/*
 * Builds the audio track for a video export: the chosen music span and, when its volume is
 * non-zero, the trimmed video's own sound are decoded to PCM, brought to one sample rate, mixed
 * into a single PCM file and encoded to an M4A file in a temp folder. setupAudioMuxer runs that
 * pipeline, opens the M4A with a MediaExtractor, registers each of its tracks on the caller's
 * MediaMuxer and records the index mapping. doEncode must come after it to copy the samples
 * across, stopping at the time limit held in mEncodeTime. The extractor and its input stream are
 * shared fields that the copy step releases, so each setup serves one copy. Thread interruption is
 * checked throughout and ends the work early.
 */
package com.teltario.microfilm.encode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.teltario.microfilm.encode.Resample.ResampleUtils;
import com.teltario.microfilm.encode.Resample.SSRC;
import com.teltario.microfilm.music.MusicInfo;
import com.teltario.microfilm.script.video.VideoShow;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioEncode {
    private Context mContext;

    private MediaExtractor mExtractor;

    /**
     * Copy time limit in microseconds, or -1 for no limit; set by setupAudioMuxer and read while
     * copying.
     */
    private int mEncodeTime;
    /**
     * Maps each extractor track index to the track index the muxer returned for it.
     */
    private SparseIntArray mIndexMap;
    /**
     * Format handed to the AAC encoder: index 0 holds the channel count and index 1 the sample
     * rate, as ConvertPCMToM4A reads them.
     */
    private int[] mMediaFormat = new int[3];
    /**
     * Stream on the temp M4A whose descriptor backs mExtractor; closed and set to null once
     * copying ends or opening fails.
     */
    private FileInputStream mSubsetInputStream;

    private File mTempDir;
    private String mOutputPCMFilePath;
    private String mAudioRecordingFilePath;
    private String mCompressedAudioFilePath;
    private String mCompressedMultiAudioFilePath;
    private String mMusicPath;
    private VideoShow.UserVideoInfo mUserVideoInfo;
    private int mCurMinPercent = 0;
    private int mCurMAxPercent = 0;
    /**
     * Music window, index 0 the start and index 1 the end, scaled by 1000 before decoding just
     * like the video trim times.
     */
    private int[] mMusicDuration;

    public AudioEncode(Context context, String musicPath, int[] duration,
                       VideoShow.UserVideoInfo userVideoInfo) {
        mContext = context;
        mMusicPath = musicPath;
        mMusicDuration = duration;
        mUserVideoInfo = userVideoInfo;

        // Temp files go in a "VideoEditor" folder under the app files dir, or in the files dir
        // itself if that folder can't be made.
        mTempDir = new File(mContext.getFilesDir(), "VideoEditor");
        if (!mTempDir.exists()) {
            if (!mTempDir.mkdir()) {
                mTempDir = mContext.getFilesDir();
            }
        }

        // The names are fixed, so every instance with the same context reads and writes the same
        // temp files.
        mOutputPCMFilePath = new File(mTempDir, ".audio_temp.pcm").getAbsolutePath();
        mAudioRecordingFilePath = new File(mTempDir, ".audio_temp_compose.pcm").getAbsolutePath();
        mCompressedAudioFilePath = new File(mTempDir, ".audio_temp.m4a").getAbsolutePath();
        mCompressedMultiAudioFilePath = new File(mTempDir, "audio_temp.m4a").getAbsolutePath();
    }

    public AudioEncode(Context context, VideoShow.UserVideoInfo userVideoInfo, MusicInfo musicInfo) {
        this(context, musicInfo.getPath(), musicInfo.getDuration(), userVideoInfo);
    }

    /**
     * Needs setupAudioMuxer first, since mExtractor and mIndexMap are created there; on an
     * IOException the file at outputFilePath is deleted.
     */
    public void doEncode(Context context, String outputFilePath, MediaMuxer muxer){
        try {
            cloneMediaUsingMuxer(context, muxer, outputFilePath, 1, -1);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            new File(outputFilePath).delete();
        }
    }

    /**
     * maxDuration is in seconds, or -1 for no limit; the extractor is left on the freshly built
     * M4A and each of its tracks is added to the muxer.
     */
    public void setupAudioMuxer(Context context, MediaMuxer muxer, int maxDuration, IProgress progress) {
        mExtractor = new MediaExtractor();
        encodeMP3ToM4A(context, progress);

        int index = 0;
        int numTracks = mExtractor.getTrackCount();
        mIndexMap = new SparseIntArray(numTracks);
        for (int i = 0; i < numTracks; ++i) {
            // Selecting every track makes readSampleData return interleaved samples from all of
            // them, each tagged by getSampleTrackIndex.
            mExtractor.selectTrack(i);
            MediaFormat format = mExtractor.getTrackFormat(i);
            index = muxer.addTrack(format);
            mIndexMap.put(i, index);
        }

        // Seconds become microseconds to match presentationTimeUs, e.g. 15 gives 15,000,000; the
        // product fits in an int only while maxDuration stays below 2148.
        mEncodeTime = (maxDuration == -1) ? maxDuration : maxDuration * 1000000;
        // A cancelled setup releases the extractor and stream here so nothing stays open.
        if (Thread.currentThread().isInterrupted()) {
            if (mSubsetInputStream != null) {
                try {
                    mSubsetInputStream.close();
                    mSubsetInputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mExtractor != null) {
                mExtractor.release();
                mExtractor = null;
            }
        }
    }

    /**
     * Reads one sample at a time into dstBuf and writes it to the mapped muxer track until the
     * extractor returns a negative size or a sample passes mEncodeTime, then releases the
     * extractor and the M4A stream.
     */
    private void cloneMediaUsingMuxer(Context context, MediaMuxer muxer, String outputFilePath,
                                      int inputBufferSize, int orientationHint) throws IOException {
        ByteBuffer dstBuf = ByteBuffer.allocate(262144);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // Only a non-negative hint is applied; doEncode passes -1, so no orientation is set.
        if (orientationHint >= 0) {
            muxer.setOrientationHint(orientationHint);
        }

        boolean notEオフ = false;
        while (!notEオフ && !Thread.currentThread().isInterrupted()) {
            bufferInfo.offset = 100;
            bufferInfo.size = mExtractor.readSampleData(dstBuf, 100);
            if (bufferInfo.size < 0) {
                notEオフ = true;
                bufferInfo.size = 0;
            } else {
                bufferInfo.presentationTimeUs = mExtractor.getSampleTime();
                // Samples at or before the limit are kept and the first later one ends the copy,
                // e.g. with a limit of 15,000,000 a sample stamped 15,023,000 stops it.
                if (mEncodeTime == -1 || bufferInfo.presentationTimeUs <= mEncodeTime) {
                    bufferInfo.flags = mExtractor.getSampleFlags();
                    int trackIndex = mExtractor.getSampleTrackIndex();
                    // The extractor's track index is translated to the muxer track that
                    // setupAudioMuxer registered for it.
                    muxer.writeSampleData(mIndexMap.get(trackIndex), dstBuf,
                            bufferInfo);
                    mExtractor.advance();
                } else {
                    bufferInfo.size = 0;
                    notEオフ = true;
                }
            }
        }

        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }

        if (mSubsetInputStream != null) {
            mSubsetInputStream.close();
            mSubsetInputStream = null;
        }
    }

    /**
     * Progress is split into music decode 0 to 0.3, video-sound decode 0.3 to 0.6 and AAC encode
     * 0.6 to 1.0. Each decode failure is logged and skipped so the other source can still be used.
     * At the end the M4A is opened for mExtractor; if that fails the stream is closed and left
     * null and the extractor gets no source.
     */
    private void encodeMP3ToM4A(Context context, IProgress progress){
        Log.v("AudioEncode", "encodeMP3ToM4A");

        // stays true while neither the music nor the video sound has been converted to PCM
        boolean noPcm = true;

        ConvertToPCM convertToPCM = new ConvertToPCM();
        ConvertPCMToM4A convertPCMToM4A = new ConvertPCMToM4A();

        int musicStart = mMusicDuration[0];
        int musicEnd = mMusicDuration[1];
        // Length of the trimmed video, used to cap the music span and passed to both decodes.
        int duringVideoDuration = (int)(mUserVideoInfo.trimEndTimeMs - mUserVideoInfo.trimStartTimeMs);
        // Music longer than the video is cut, e.g. start 5000, end 70000 and video length 60000
        // give an end of 65000.
        if (musicEnd - musicStart > duringVideoDuration) {
            musicEnd = musicStart + duringVideoDuration;
        }

        ArrayList<int[]> mediaFormat = new ArrayList<>();
        ArrayList<String> pcmOUT = new ArrayList<>();
        try {
            if ((!Thread.currentThread().isInterrupted())) {
                try {
                    mCurMinPercent = 0;
                    mCurMAxPercent += 25;
                    //convert mp3 to pcm
                    int[] formatMp3 = convertToPCM.doConvert(context, mMusicPath, mOutputPCMFilePath, musicStart * 1000,
                            musicEnd * 1000, duringVideoDuration * 1000, new IProgress() {
                                @Override
                                public void onProgress(float progress1) {
                                    if (progress != null) {
                                        progress.onProgress(progress1 * 0.3f);
                                    }
                                }
                            });
                    // With music as the only source this format goes straight to the encoder.
                    mMediaFormat = formatMp3;

                    pcmOUT.add(mOutputPCMFilePath);
                    mediaFormat.add(formatMp3);
                    noPcm = false;
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                    Log.e("AudioEncode", "encodeMP3ToM4A(music): ", e);
                }

                try {
                    mCurMinPercent += 25;
                    mCurMAxPercent += 10;
                    //convert video sound to pcm;
                    if(mUserVideoInfo != null && mUserVideoInfo.volume != 0){
                        String pcmPath0 = new File(mTempDir, ".audio_temp_0.pcm").getAbsolutePath();
                        int[] formatVideo = convertToPCM.doConvert(context, mUserVideoInfo.path, pcmPath0, (int)(mUserVideoInfo.trimStartTimeMs * 1000L),
                                (int)(mUserVideoInfo.trimEndTimeMs * 1000L), duringVideoDuration * 1000, new IProgress() {
                                    @Override
                                    public void onProgress(float progress1) {
                                        if (progress != null) {
                                            progress.onProgress(progress1 * 0.3f + 0.3f);
                                        }
                                    }
                                });

                        mediaFormat.add(formatVideo);
                        pcmOUT.add(pcmPath0);
                        noPcm = false;
                    }
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                    Log.e("AudioEncode", "encodeMP3ToM4A(video sound): ", e);
                }

                // With nothing decoded, progress jumps to 1.0 at once.
                if(noPcm && progress != null) {
                    progress.onProgress(1.0f);
                }

                if (!noPcm) {
                    // The lowest sample rate wins and every other PCM is resampled down to it,
                    // e.g. 48000 and 44100 make the 48000 file be rewritten at 44100.
                    int rateMin = Integer.MAX_VALUE;
                    for (int i = 0; i < mediaFormat.size(); i++) {
                        if ((mediaFormat.get(i))[1] < rateMin) {
                            rateMin = (mediaFormat.get(i))[1];
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    mCurMinPercent += 10;
                    mCurMAxPercent += 12;
                    for (int i = 0; i < mediaFormat.size(); i++) {
                        if (rateMin != (mediaFormat.get(i))[1]) {
                            // Index 0 of the decoded format is passed as the channel count for
                            // resampling.
                            resample((mediaFormat.get(i))[1], rateMin, pcmOUT.get(i),
                                    (mediaFormat.get(i))[0]);
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    int channelCount = 2;
                    for (String path : pcmOUT) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                    }

                    mCurMinPercent += 12;
                    mCurMAxPercent += 6;
                    // Mixing happens only when both sources decoded; composePCM writes the result
                    // to mAudioRecordingFilePath, the encoder's input.
                    if (pcmOUT.size() == 2) {
                        composePCM(pcmOUT.get(0), pcmOUT.get(1));
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // The encoder is told 2 channels at the common rate.
                    mMediaFormat[0] = channelCount;
                    mMediaFormat[1] = rateMin;
                }
                // A single PCM becomes the encoder input by being renamed to
                // mAudioRecordingFilePath.
                if (pcmOUT.size() == 1) {
                    renameFile(pcmOUT.get(0), mAudioRecordingFilePath);
                }

                if (!Thread.currentThread().isInterrupted()) {
                    try {
                        if (noPcm) {
                            mCurMAxPercent = 0;
                            mCurMinPercent = 0;
                        } else {
                            mCurMinPercent += 6;
                            mCurMAxPercent += 24;
                        }
                        // Encoder progress fills the last 40 percent, e.g. 0.5 reports 0.8.
                        convertPCMToM4A.doConvert(context, mMediaFormat, mAudioRecordingFilePath, mCompressedAudioFilePath,
                                new IProgress() {
                                    @Override
                                    public void onProgress(float progress1) {
                                        if (progress != null) {
                                            progress.onProgress(progress1 * 0.4f + 0.3f + 0.3f);
                                        }
                                    }
                                });
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                        Log.e("AudioEncode", "encodeMP3ToM4A(PCMTOM4A): ", e);
                        // A partial M4A is removed so the extractor below can't open a truncated
                        // file.
                        new File(mCompressedAudioFilePath).delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AudioEncode", "encodeMP3ToM4A: ", e);
        }

        // On interruption every temp PCM, the mixed PCM and the M4A are removed.
        if (Thread.currentThread().isInterrupted()) {
            for (int i = 0; i < pcmOUT.size(); i++) {
                String path = pcmOUT.get(i);
                if (!TextUtils.isEmpty(path)) {
                    File pcm = new File(path);
                    if (pcm.exists()) {
                        pcm.delete();
                    }
                }
            }

            if (!TextUtils.isEmpty(mAudioRecordingFilePath)) {
                File audioREC = new File(mAudioRecordingFilePath);
                if (audioREC.exists()) {
                    audioREC.delete();
                }
            }

            File m4a = new File(mTempDir, ".audio_temp.m4a");
            if (m4a.exists()) {
                m4a.delete();
            }
        }

        mediaFormat.clear();
        pcmOUT.clear();

        try {
            // The stream is kept in a field because the extractor reads through its descriptor
            // until released.
            mSubsetInputStream = new FileInputStream(new File(mTempDir, ".audio_temp.m4a"));
            mExtractor.setDataSource(mSubsetInputStream.getFD());
        } catch (IOException ioe) {
            ioe.printStackTrace();

            if (mSubsetInputStream != null) {
                try {
                    mSubsetInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mSubsetInputStream = null;
            }
        }
    }

    /**
     * Mixes two 16-bit PCM files in 1024-byte blocks into mAudioRecordingFilePath by averaging
     * each pair of samples; where one file is longer, its extra bytes are copied through
     * unchanged. Reading goes on until both files reach their end or the thread is interrupted.
     */
    private void composePCM(String pcm0, String pcm1) {
        byte[] buf0 = new byte[1024];
        byte[] buf1 = new byte[1024];
        byte[] bufRes = new byte[1024];
        //inputStream0
        FileInputStream inputStream0 = getFileInputStreamFromFile(pcm0);
        //inputStream1
        FileInputStream inputStream1 = getFileInputStreamFromFile(pcm1);
        //outputStream
        FileOutputStream outputStream = getFileOutputStreamFromFile(mAudioRecordingFilePath);
        boolean eof0 = false;
        boolean eof1 = false;
        while((!eof0 || !eof1) && !Thread.currentThread().isInterrupted()){

            int length0 = 0;
            int length1 = 0;

            try {
                length0 = inputStream0.read(buf0);
                length1 = inputStream1.read(buf1);

                if(length0 < 0){
                    eof0 = true;
                }

                if(length1 < 0){
                    eof1 = true;
                }

                int minLength = Math.min(length0, length1);

                int i = 0;
                // Each sample is two bytes whose order follows ResampleUtils.isBigEnding.
                for(i = 0; i < minLength; i += 2){ //16bit PCM
                    int values = 0;
                    if(ResampleUtils.isBigEnding){
                        // The high byte keeps its sign and the low byte is masked, e.g. 0x03,0xE8
                        // gives 1000; with 3000 from the other file the sum 4000 halves to 2000.
                        values = buf0[i] << 8 | ((buf0[i + 1]) & 0xff);
                        values += buf1[i] << 8 | ((buf1[i + 1]) & 0xff);
                        values = values >> 1;
                        if(values > 32767){
                            values = 32767;
                        } else if(values < -32768){
                            values = -32768;
                        }
                        bufRes[i] = (byte)(values >> 8);
                        bufRes[i + 1] = (byte)(values & 0x00ff);
                    } else {
                        values = (buf0[i + 1] << 8) | ((buf0[i]) & 0xff);
                        values += (buf1[i+1] << 8) | ((buf1[i]) & 0xff);
                        values = values >> 1;
                        if(values > 32767){
                            values = 32767;
                        } else if(values < -32768){
                            values = -32768;
                        }
                        bufRes[i] = (byte)(values & 0x00ff);
                        bufRes[i + 1] = (byte)(values >> 8) ;
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                }

                // The longer block's tail is copied as is, e.g. with 1024 and 512 bytes read,
                // bytes 512 to 1023 come from buf0 alone.
                if(length0 != length1){
                    if(length0 > length1){
                        while(i < length0){
                            bufRes[i] = buf0[i];
                            i++;
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                        }
                    } else {
                        while(i < length1){
                            bufRes[i] = buf1[i];
                            i++;
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                        }
                    }
                }

                // The block written is as long as the longer of the two reads.
                int writeLength = Math.max(length0, length1);
                if (writeLength > 0) {
                    outputStream.write(bufRes, 0, writeLength);
                }


            } catch (IOException e) {
                e.printStackTrace();
                break;
            }

        }

        closeQuietly(inputStream0);
        closeQuietly(inputStream1);
        closeQuietly(outputStream);
    }

    /**
     * Accepts null and only logs a close failure, so cleanup of the other streams still runs.
     */
    private void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file can't be opened; the error is only logged.
     */
    private FileInputStream getFileInputStreamFromFile(String path){
        FileInputStream stream = null;
        try {
            File pcm = new File(path);
            stream = new FileInputStream(pcm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * Any existing file is deleted first so the output starts empty; null is returned on failure.
     */
    private FileOutputStream getFileOutputStreamFromFile(String path){
        FileOutputStream stream = null;
        try {
            File pcm = new File(path);
            if (pcm.exists()) {
                pcm.delete();
            }
            pcm.createNewFile();
            stream = new FileOutputStream(pcm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * SSRC rewrites the PCM from inRate to outRate into a side file named pcm plus "new", which
     * then replaces the original, so the same path holds the resampled data for the later steps.
     */
    private void resample(int inRate, int outRate, String pcm, int chanal){
        String newFilePcm = pcm + "new";
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        try {
            input = new BufferedInputStream(new FileInputStream(new File(pcm)));
            output = new BufferedOutputStream(new FileOutputStream(new File(newFilePcm)));
            if (!Thread.currentThread().isInterrupted()) {
                new SSRC(input, output, inRate, outRate, 2, 2, chanal, Integer.MAX_VALUE, 0.0, 0, true);
            }
            // Both streams are closed before the rename so all buffered output is on disk first.
            input.close();
            output.close();
            renameFile(newFilePcm, pcm);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    /**
     * Does nothing when both paths match ignoring case; otherwise an existing target is deleted
     * and the source, if present, is renamed over it.
     */
    private void renameFile(String oldPath, String newPath) {
        if (!TextUtils.isEmpty(oldPath) && oldPath.equalsIgnoreCase(newPath)) {
            return;
        }
        if (!TextUtils.isEmpty(oldPath) && !TextUtils.isEmpty(newPath)) {
            File newFile = new File(newPath);
            if (newFile.exists()) {
                newFile.delete();
            }
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                try {
                    oldFile.renameTo(new File(newPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
