/*
 * Stand-in for the Google VR SDK's VrVideoView (com.google.vr:sdk-videowidget, not served by the
 * registry): plays the video's sound and timing through a MediaPlayer, with no picture, sphere
 * projection, sensors or stereo.
 */
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;

import com.google.vr.sdk.widgets.common.VrWidgetView;

import java.io.IOException;

public class VrVideoView extends VrWidgetView {

    public static class Options {
        public static final int FORMAT_DEFAULT = 1;
        public static final int FORMAT_HLS = 2;
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;
        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }

    private MediaPlayer player;

    public VrVideoView(Context context) {
        super(context);
    }

    public VrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(VrVideoEventListener listener) {
        super.setEventListener(listener);
    }

    /** May run off the main thread, as the gallery's load task does; the listener hears on it. */
    public void loadVideo(Uri uri, Options options) throws IOException {
        // The options are ignored: neither the input format nor the stereo type changes how the
        // MediaPlayer is set up, where the SDK reads both.
        MediaPlayer next = new MediaPlayer();
        try {
            next.setDataSource(getContext(), uri);
            next.prepare();
        } catch (IOException | RuntimeException e) {
            next.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        next.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (getEventListener() instanceof VrVideoEventListener) {
                    ((VrVideoEventListener) getEventListener()).onCompletion();
                }
            }
        });
        if (player != null) {
            player.release();
        }
        player = next;
        // No frame is ever decoded, so onNewFrame is never called here, unlike the SDK, which
        // calls it for each new frame.
        post(new Runnable() {
            @Override
            public void run() {
                if (getEventListener() != null) {
                    getEventListener().onLoadSuccess();
                }
            }
        });
    }

    public void playVideo() {
        if (player != null) {
            player.start();
        }
    }

    public void pauseVideo() {
        if (player != null) {
            player.pause();
        }
    }

    public void seekTo(long positionMs) {
        if (player != null) {
            player.seekTo((int) positionMs);
        }
    }

    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    @Override
    public void shutdown() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.shutdown();
    }
}
