/*
 * Decodes the first audio track of an asset, or failing that a file path, into raw PCM written to
 * pcmPath. With no end time, each decoded chunk is written as it arrives, passed through
 * ConvertChannelNumber when the source channel count is not two. With an end time, chunks timed
 * strictly between start and end are held in memory, then written round and round with volume
 * fades until durationUs is filled. Progress goes to an IProgress callback, and the asset
 * descriptor, extractor, stream and decoder are closed in a finally block.
 */
package com.teltario.microfilm.encode;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.teltario.microfilm.encode.Resample.ResampleUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ConvertToPCM {

    /**
     * Both targets apply only on the direct-write path (endUs <= 0); the looped path writes chunks
     * in the source channel layout.
     */
    private int mExceptChannelNum = 2;//1:single, 2:double
    private int mExceptByteNum = 2;//1:8bit, 2:16bit

    /**
     * endUs > 0 selects clip-and-loop mode and durationUs is then the total output length; the
     * result is {channelCount, sampleRate, 0} of the source track.
     */
    public int[] doConvert(Context context, String fileName, String pcmPath, int startUs, int endUs, int durationUs, IProgress setProgress) throws OutOfMemoryError, Exception {
        AssetFileDescriptor fd = null;
        MediaExtractor extractor;
        MediaCodec mediaCodec = null;
        FileOutputStream out = null;
        int counter = 0;

        int channelCount = 0;
        int sampleRate = 0;

        // The output file is created first, so a bad path throws before any extractor or decoder
        // exists.
        try {
            out = new FileOutputStream(pcmPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }

        extractor = new MediaExtractor();
        try {
            // The asset descriptor is tried first; if opening the asset or using it as a source
            // fails, fileName is tried as a plain path, and failures there are only logged, so a
            // bad name surfaces later when track formats are read.
            try {
                fd = context.getAssets().openFd(fileName);
                try {
                    extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } catch (Exception e1) {
                    Log.v("ConvertToPCM", "" + e1.toString());
                    try {
                        extractor.setDataSource(fileName);
                    } catch (Exception e2) {
                        Log.v("ConvertToPCM", "" + e2.toString());
                    }
                }
            } catch (Exception e) {
                Log.v("ConvertToPCM", "" + e.toString());
                try {
                    extractor.setDataSource(fileName);
                } catch (Exception e2) {
                    Log.v("ConvertToPCM", "" + e2.toString());
                }
            }

            // first audio track; when none is found the index runs past the last track
            int trackIndex = 0;
            while (trackIndex < extractor.getTrackCount()
                    && !extractor.getTrackFormat(trackIndex).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                trackIndex++;
            }
            // With no audio track the index equals the track count, so this read fails and the
            // exception reaches the outer catch, which rethrows it.
            MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mediaCodec = MediaCodec.createDecoderByType(mime);

            mediaCodec.configure(mediaFormat, null, null, 0);
            mediaCodec.start();
            // These buffer arrays belong to the older API, so the output array must be fetched
            // again when the decoder reports INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
            //select audio track, can't decode at no selected track
            extractor.selectTrack(trackIndex);
            // The seek lands on the sync sample at or before startUs, so early chunks may precede
            // startUs; clip mode drops them by timestamp.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            ArrayList<byte[]> dataList = new ArrayList<>();
            boolean inputEnd = false;
            boolean outputEnd = false;
            // Each pass feeds at most one sample and drains at most one output, both with 10 ms
            // timeouts; the loop ends on output end-of-stream, thread interrupt, or in clip mode
            // the first chunk past endUs.
            while (!outputEnd && !Thread.currentThread().isInterrupted()) {
                if (!inputEnd) {
                    int inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);
                    if (inputBufferIndex >= 0) {
                        int sampleSize = extractor.readSampleData(inputBuffers[inputBufferIndex], 0);
                        long presentationTimeUs;
                        // A negative size means the track is exhausted; an empty buffer flagged
                        // end-of-stream is queued so the decoder flushes and later flags its last
                        // output.
                        if (sampleSize < 0) {
                            presentationTimeUs = 0;
                            sampleSize = 0;
                            inputEnd = true;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                        }
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, inputEnd ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!inputEnd) {
                            extractor.advance();
                        }
                    }
                }

                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, 10000);
                if (outputBufferIndex >= 0) {
                    int outputBufferSize = info.size;
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    // The decoded bytes are copied out so the codec buffer can be cleared and
                    // handed back.
                    byte[] outData = new byte[info.size];
                    outputBuffer.get(outData);
                    outputBuffer.clear();

                    if (outData.length > 0) {
                        if (endUs > 0) {
                            // Both bounds are strict, so a chunk stamped exactly startUs or endUs
                            // is neither kept nor stops decoding.
                            if (info.presentationTimeUs > startUs && info.presentationTimeUs < endUs) {
                                dataList.add(outData);
                            } else if (info.presentationTimeUs > endUs) {
                                break;
                            }
                        } else {
                            if (channelCount != mExceptChannelNum) {
                                outData = ConvertChannelNumber(channelCount, mExceptChannelNum, mExceptByteNum, outData);
                            }
                            out.write(outData);
                        }

                        counter++;
                        // Fraction of the clip span reached, e.g. startUs 2,000,000, endUs
                        // 12,000,000 and a chunk at 7,000,000 give 0.5; with endUs 0 and a
                        // non-negative start no progress is sent.
                        if (setProgress != null && endUs > startUs) {
                            setProgress.onProgress((float) (info.presentationTimeUs - startUs) / (endUs - startUs));
                        }
                    }
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i("alex", "saw output EOS.");
                        outputEnd = true;
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = mediaCodec.getOutputBuffers();
                    Log.i("alex", "output buffers have changed.");
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.i("alex", "output format has changed to " + mediaCodec.getOutputFormat());
                } else {
                    Log.i("alex", "dequeueOutputBuffer returned " + outputBufferIndex);
                }
            }

            if (!Thread.currentThread().isInterrupted() && endUs > 0 && !dataList.isEmpty()) {
                int specifyDurationUs = endUs - startUs;
                // Chunk length is estimated by sharing the span evenly, e.g. 10,000,000 µs over
                // 250 chunks gives 40,000 µs, and fadeTime becomes 5,000,000 / 40,000 = 125
                // chunks, five seconds of fade.
                int eachDurationUs = specifyDurationUs / dataList.size();
                int fadeTime = 5000000 / eachDurationUs;
                int n = 0;
                int duration = 0;
                // The clip is replayed cyclically, n wrapping to zero below, adding eachDurationUs
                // per chunk until durationUs is reached.
                while (duration < durationUs) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    if (durationUs > 10000000) {
                        // Integer division marks the end of the last whole repetition, e.g.
                        // durationUs 25,000,000 and span 10,000,000 give 20,000,000; the 5,000,000
                        // tail there is not over ten seconds, so it is written silent.
                        if (duration > durationUs / specifyDurationUs * specifyDurationUs) {
                            if (durationUs - durationUs / specifyDurationUs * specifyDurationUs > 10000000) {
                                // A tail longer than ten seconds fades in over its first five
                                // seconds and out over its last five.
                                if (duration > durationUs - 5000000) {
                                    //fade out
                                    out.write(adjustVolume(dataList.get(n), ((float) durationUs - duration) / 5000000));
                                } else if (duration - durationUs / specifyDurationUs * specifyDurationUs <= 5000000) {
                                    //fade in
                                    out.write(adjustVolume(dataList.get(n), (float) (duration - durationUs / specifyDurationUs * specifyDurationUs) / 5000000));
                                } else {
                                    out.write(dataList.get(n));
                                }
                            } else {
                                out.write(adjustVolume(dataList.get(n), 0));
                            }
                        } else {
                            // Within whole repetitions every pass fades by chunk index, e.g. with
                            // 250 chunks and fadeTime 125, chunks 0 to 124 rise and chunks 126 to
                            // 249 fall as (250 - n) / 125.
                            if (n < fadeTime) {
                                //fade in
                                out.write(adjustVolume(dataList.get(n), (float) n / fadeTime));
                            } else if (n > dataList.size() - fadeTime) {
                                //fade out
                                out.write(adjustVolume(dataList.get(n), ((float) dataList.size() - n) / fadeTime));
                            } else {
                                out.write(dataList.get(n));
                            }
                        }
                    } else {
                        // Outputs of ten seconds or less get no fades; volume 1 writes an
                        // unchanged copy.
                        out.write(adjustVolume(dataList.get(n), 1f));
                    }
                    duration += eachDurationUs;
                    n++;
                    if (n == dataList.size()) {
                        n = 0;
                    }
                }
            }
        } catch (Exception e) {
            // Errors are printed and rethrown, while the finally block still releases everything
            // opened so far.
            e.printStackTrace();
            throw e;
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            extractor.release();
            if (!(out == null)) {
                // Flushing before closing pushes out any buffered PCM.
                out.flush();
                out.close();
            }
            if (!(mediaCodec == null)) {
                mediaCodec.stop();
                mediaCodec.release();
            }
        }

        // Channel count and sample rate describe the source track, not the written data when
        // channels were converted.
        return new int[]{channelCount, sampleRate, 0};
    }

    /**
     * Reads each byte pair as a little-endian signed 16-bit sample, scales it and truncates back
     * to 16 bits, e.g. bytes 0x00,0x40 are 16384 and at volume 0.5 become 8192, bytes 0x00,0x20;
     * volume 0 writes silence.
     */
    private byte[] adjustVolume(byte[] audioSamples, float volume) {
        byte[] newBytes = new byte[audioSamples.length];
        for (int i = 0; i < newBytes.length; i += 2) {
            short sVolume = (short) ((audioSamples[i + 1] & 0xFF) << 8 | audioSamples[i] & 0xFF);
            newBytes[i] = (byte) ((short) (sVolume * volume));
            newBytes[i + 1] = (byte) ((short) (sVolume * volume) >> 8);
        }
        return newBytes;
    }

    /**
     * Each of the samples contains all channels of the same sample point.
     *
     * @param originChannelNum : original channel number
     * @param exceptChannelNum :need channel
     * @param byteNum          :bytes per sample, 1 (8bit) or 2 (16bit)
     * @param origin           :original byte array
     * @return the converted byte array, or the original one when no conversion applies
     */
    private static byte[] ConvertChannelNumber(int originChannelNum, int exceptChannelNum, int byteNum, byte[] origin) {
        if (originChannelNum == exceptChannelNum)
            return origin;
        // Only 8-bit and 16-bit samples are handled; other widths come back unchanged.
        if (byteNum != 1 && byteNum != 2) {
            return origin;
        }
        int length = origin.length;
        // Mono to stereo copies each sample into both channels; for 16-bit, bytes a,b become
        // a,b,a,b, doubling the length.
        if (originChannelNum == 1 && exceptChannelNum == 2) {
            byte[] out = new byte[origin.length * 2];

            switch (byteNum) {
                case 1: {
                    for (int i = 0; i < length; i++) {
                        byte dataL = origin[i];
                        out[2 * i] = dataL;
                        out[2 * i + 1] = dataL;
                    }
                }
                break;
                case 2: {
                    for (int i = 0; i < length; i += 2) {
                        byte dataL1 = origin[i];
                        byte dataL2 = origin[i + 1];
                        out[2 * i] = dataL1;
                        out[2 * i + 1] = dataL2;
                        out[2 * i + 2] = dataL1;
                        out[2 * i + 3] = dataL2;
                    }
                }
                break;
            }

            return out;
        } else if (originChannelNum == 2 && exceptChannelNum == 1) {
            byte[] out = new byte[length / 2];

            switch (byteNum) {
                case 1: {
                    for (int i = 0; i < out.length; i += 2) {
                        out[i] = (byte) ((((short) origin[2 * i] + (short) origin[2 * i + 1])) >> 1);
                    }
                }
                break;
                case 2: {
                    // Each 4-byte stereo frame is merged into one 2-byte sample by
                    // ResampleUtils.AverageShortByteArray, using its byte-order flag.
                    for (int i = 0; i < out.length; i += 2) {
                        byte[] outData = ResampleUtils.AverageShortByteArray(origin[2 * i], origin[2 * i + 1], origin[2 * i + 2]
                                , origin[2 * i + 3], ResampleUtils.isBigEnding);
                        out[i] = outData[0];
                        out[i + 1] = outData[1];
                    }
                }
                break;
            }

            return out;
        } else {
            // Any other pair of channel counts is returned unchanged.
            return origin;
        }
    }
}
