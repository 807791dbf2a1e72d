/*
 * Encodes a raw 16-bit PCM file to AAC-LC at 128 kbit/s and writes it into an MPEG-4 file through
 * MediaMuxer, with Param giving the channel count at index 0 and the sample rate at index 1. Each
 * pass fills whatever input buffers the encoder offers from the file, then drains its output into
 * the muxer, which is started when the encoder reports its output format. Passes repeat until an
 * output buffer carries the end-of-stream flag or the thread is interrupted, and the stream, muxer
 * and encoder are released in the finally block.
 */
package com.teltario.microfilm.encode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ConvertPCMToM4A {
    public void doConvert(Context context, int[] Param, String pcmFile, String outputFile, IProgress progress) throws OutOfMemoryError, IOException {
        File pcm = new File(pcmFile);
        FileInputStream inputStream = new FileInputStream(pcm);

        MediaCodec encoder = null;
        MediaFormat format = null;
        MediaMuxer m4aFile = null;
        boolean muxerStarted = false;
        try {

        File m4a = new File(outputFile);
        if (m4a.exists()) {
            m4a.delete();
        }

        m4aFile = new MediaMuxer(m4a.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        format = MediaFormat.createAudioFormat("audio/mp4a-latm", Param[1], Param[0]);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        ByteBuffer[] inputBuffers = encoder.getInputBuffers();
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // start encoding
        final int TIMEOUT_US = 1;
        byte[] pcmBuffer = new byte[88200];
        boolean isPcmEOF = false;

        double totalTimeMs = 0, temp;
        int trackIndex = 0;
        int count = 0;
        do {
            int inputIndex = 0;
            // Input is fed until the encoder has no free buffer, the file ends or the thread is
            // interrupted.
            while (inputIndex != -1 && !isPcmEOF && !Thread.currentThread().isInterrupted()) { //loop until input buffer copy
                inputIndex = encoder.dequeueInputBuffer(TIMEOUT_US); // -1: no buffer, loop out
                if (inputIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inputIndex];
                    buffer.clear();
                    // Each read is capped at the codec buffer's limit, so the bytes always fit the
                    // buffer.
                    int size = inputStream.read(pcmBuffer, 0, buffer.limit());
                    if (size == -1) {
                        // End of file is sent as an empty buffer with the end-of-stream flag,
                        // which later shows up on an output buffer and ends the outer loop.
                        encoder.queueInputBuffer(inputIndex, 0, 0, (long) totalTimeMs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        isPcmEOF = true;
                    } else {
                        count += size;
                        buffer.put(pcmBuffer, 0, size);
                        encoder.queueInputBuffer(inputIndex, 0, size, (long) totalTimeMs, 0);
                        // Bytes become frames and then microseconds, e.g. 2 channels at 44100 Hz
                        // with 176400 bytes give 44100 frames and 1,000,000; each buffer is
                        // stamped with the time of the data queued before it.
                        temp = count / (Param[0] * 2);
                        totalTimeMs = (long) temp * 1000000L / Param[1];
                    }
                }
            }

            int outputIndex = 0;
            while (outputIndex != -1 && !Thread.currentThread().isInterrupted()) { //loop until mix generate output buffer
                outputIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputIndex >= 0) {
                    ByteBuffer buffer = outputBuffers[outputIndex];
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    // Codec-config data is dropped since the muxer already holds the format from
                    // addTrack.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && info.size != 0) { //ignore CSD
                        encoder.releaseOutputBuffer(outputIndex, false);
                    } else {
                        m4aFile.writeSampleData(trackIndex, outputBuffers[outputIndex], info);
                        encoder.releaseOutputBuffer(outputIndex, false);
                    }
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    format = encoder.getOutputFormat();
                    Log.v("ConvertPCMToM4A", "Output format changed - " + format);
                    trackIndex = m4aFile.addTrack(format);
                    m4aFile.start();
                    muxerStarted = true;
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.e("ConvertPCMToM4A", "Output buffers changed during encode!");
                    // The buffer array is fetched again so later indices point into the new
                    // buffers.
                    outputBuffers = encoder.getOutputBuffers();
                } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // either all in use, or we timed out during initial setup
                } else {
                    Log.e("ConvertPCMToM4A", "Unknown return code from dequeueOutputBuffer - " + outputIndex);
                }
            }

            if (progress != null) {
                // Progress is the share of the file's bytes queued so far.
                progress.onProgress(count / (float) pcm.length());
            }
        } while ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && !Thread.currentThread().isInterrupted());

        // The muxer is stopped only if it was started.
        if (muxerStarted) {
            m4aFile.stop();
        }
        encoder.stop();
        } finally {
            inputStream.close();
            if (m4aFile != null) {
                m4aFile.release();
            }
            if (encoder != null) {
                encoder.release();
            }
        }

        Log.v("ConvertPCMToM4A", "Compression done ...");
    }
}
