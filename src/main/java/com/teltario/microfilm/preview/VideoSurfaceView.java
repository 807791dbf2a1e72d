/*
 * A GL-backed preview that owns one RenderPlayer at a time, draws its frames on demand, and
 * adjusts a separate music player's volume as playback progresses. prepareScript sets up the GL
 * view once. It then builds trim parameters and swaps in a fresh player, and prepares that player
 * either after the old player's renderer is released on the GL thread or at once if there was no
 * old player. Player listener events trigger requestRender and a 10 ms handler loop that reports
 * progress and applies the fade. The player field is read on the GL thread in onDrawFrame and
 * replaced by swapPlayer on the calling thread.
 */
package com.teltario.microfilm.preview;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.teltario.microfilm.engine.MixRenderer;
import com.teltario.microfilm.engine.RenderPlayer;

import common.SafeRunnable;

import composer.ScriptBuilder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import music.MusicParams;

import script.ScriptElement;

import trim.VideoTrimParams;

/**
 * The view is its own renderer, so the GL thread calls onSurfaceChanged and onDrawFrame on this
 * instance.
 */
public class VideoSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    // EGL extension attributes for a 10-bit BT.2020 PQ (HDR) surface
    private static final int EGL_COLOR_COMPONENT_TYPE_EXT = 0x3339;
    private static final int EGL_COLOR_COMPONENT_TYPE_FIXED_EXT = 0x333A;
    private static final int EGL_COLORSPACE = 0x309D;
    private static final int EGL_COLORSPACE_BT2020_PQ_EXT = 0x3340;

    /**
     * Pause, resume and seek calls are passed to this music player alongside the video player, and
     * applyFade sets its volume.
     */
    private final MusicPlayer volumeController = new MusicPlayer();
    public boolean autoRender = true;
    /**
     * Cached so that a player swapped in later is given the current size; both stay zero until the
     * first non-empty onSurfaceChanged.
     */
    private int surfaceHeight;
    private int surfaceWidth;
    private RenderPlayer player;
    /**
     * Besides holding the current clip, a non-null value makes initGlView return early, and
     * start() prepares again with it.
     */
    private VideoTrimParams.TrimRange videoInfo;
    private MusicParams musicInfo;
    private RenderPlayer.Listener playerListener = new RenderPlayer.Listener() {
        @Override
        public void onBufferingChanged(RenderPlayer player, boolean isBuffering) {
            requestRender();
            if (isBuffering) {
                // While buffering, the progress loop is stopped so no fade or progress updates are
                // made for a stalled position.
                handler.removeCallbacks(progressRunnable);
            } else {
                // Restarts the progress loop 10 ms after buffering ends.
                handler.postDelayed(progressRunnable, 10);
            }
        }

        @Override
        public void onPositionChanged(long position, long duration) {}

        @Override
        public void onStarted() {
            if (callback != null) {
                callback.onPlayingChanged(true);
            }
        }

        @Override
        public void onStopped() {
            if (callback != null) {
                callback.onPlayingChanged(false);
            }
            requestRender();
        }
    };
    private PlaybackListener callback;
    private Handler handler = new Handler();
    /**
     * Reposts itself every 10 ms while the player is playing and stops as soon as it is not, so
     * the loop needs a new post to restart.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                // The position is in milliseconds and truncated to int, which is what applyFade
                // and onProgressChanged take.
                int p = (int) player.getCurrentPosition();
                applyFade(p);
                if (callback != null) {
                    callback.onProgressChanged(p);
                }
                if (player.isPlaying()) {
                    handler.postDelayed(progressRunnable, 10);
                }
            }
        }
    };
    private Context context;

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    // Fades the music in over the first and out over the last five seconds of clips longer than ten seconds.
    private void applyFade(int progress) {
        // Volume is left unchanged unless the music is playing and fading is enabled. Worked
        // example for a 20000 ms clip: progress 2500 gives 2500/5000 = 0.5, progress 17500 gives
        // (20000-17500)/5000 = 0.5, and progress 10000 gives 1.
        if (volumeController.isPlaying() && musicInfo.isFadeEnabled()) {
            // The clip length comes from the trim range, not from the player's duration.
            int duration = (int) (videoInfo.endMs - videoInfo.startMs);
            if (duration > 10000) {
                if (progress < 5000) {
                    float vol = progress / 5000f;
                    volumeController.setMusicVolume(vol);
                } else {
                    if (progress > duration - 5000) {
                        float vol = (duration - progress) / 5000f;
                        volumeController.setMusicVolume(vol);
                    } else {
                        volumeController.setMusicVolume(1f);
                    }
                }
            } else {
                volumeController.setMusicVolume(1f);
            }
        }

    }

    /**
     * Always defers the release to the GL thread.
     */
    private void releasePlayerSafely(RenderPlayer player, final SafeRunnable onReleased) {
        releasePlayerOnGlThread(player, false, onReleased);
    }

    /**
     * The renderer is released before onReleased runs, so a callback that prepares a new player
     * runs only after the old GL resources are gone. If imediate is true, everything runs on the
     * calling thread; otherwise it is queued to the GL thread.
     */
    private void releasePlayerOnGlThread(final RenderPlayer player, boolean imediate, final SafeRunnable onReleased) {
        if (player == null) return;
        SafeRunnable releaser = new SafeRunnable() {
            @Override
            public void run() {
                if (player.getRenderer() != null) {
                    player.getRenderer().release();
                }
                if (onReleased != null) {
                    onReleased.run();
                }
            }
        };

        if (imediate) {
            releaser.run();
        } else {
            queueEvent(releaser);
        }
    }

    private void initGlView(final VideoTrimParams.TrimRange newVideoInfo) {
        // GLSurfaceView allows setRenderer only once, and the config chooser and surface factory
        // must be set before it, so setup runs only while no clip has been stored.
        if (videoInfo != null) {
            return;
        }
        setEGLContextClientVersion(2);
        boolean isHdrMode = false;
        // HDR is used only when the clip needs conversion and the current screen is HDR; in every
        // other case the default config and surface are used.
        if (newVideoInfo != null && newVideoInfo.needsConvert
                && getResources().getConfiguration().isScreenHdr()) {
            isHdrMode = true;
        }

        Log.v("VideoSurfaceView", "initGLView setEGLConfigChooser isHdrMode=" + isHdrMode + ", videoInfo=" + (newVideoInfo != null ? "[isHDR=" + newVideoInfo.needsConvert + ", path=" + newVideoInfo.path + "]" : "null"));
        if (isHdrMode) {
            setEGLConfigChooser(new EGLConfigChooser() {
                @Override
                public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                    int[] num_config = new int[1];
                    // Asks for 10-bit red, green and blue with 2-bit alpha and fixed-point
                    // components, for use with the HDR colorspace below.
                    int configSpec[] = {
                            EGL10.EGL_RED_SIZE, 10,
                            EGL10.EGL_GREEN_SIZE, 10,
                            EGL10.EGL_BLUE_SIZE, 10,
                            EGL10.EGL_ALPHA_SIZE, 2,
                            EGL_COLOR_COMPONENT_TYPE_EXT, EGL_COLOR_COMPONENT_TYPE_FIXED_EXT,
                            EGL10.EGL_NONE
                    };
                    // The first call passes no config array, so it only counts the matches into
                    // num_config.
                    if (!egl.eglChooseConfig(display, configSpec, null, 0, num_config)) {
                        throw new IllegalArgumentException("eglChooseConfig failed");
                    }

                    int numConfigs = num_config[0];

                    if (numConfigs <= 0) {
                        throw new IllegalArgumentException("No configs match configSpec");
                    }

                    EGLConfig[] configs = new EGLConfig[numConfigs];
                    // The second call fills only one slot, and that first match is returned.
                    if (!egl.eglChooseConfig(display, configSpec, configs, 1, num_config)) {
                        throw new IllegalArgumentException("eglChooseConfig#2 failed");
                    }

                    return configs[0];
                }
            });


            setEGLWindowSurfaceFactory(new EGLWindowSurfaceFactory() {
                @Override
                public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
                    // Tags the window surface with the HDR colorspace attribute.
                    int[] attribList = {
                            EGL_COLORSPACE, EGL_COLORSPACE_BT2020_PQ_EXT,
                            EGL10.EGL_NONE
                    };

                    return egl.eglCreateWindowSurface(display, config, nativeWindow, attribList);
                }

                @Override
                public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
                    egl.eglDestroySurface(display, surface);
                }
            });
        }

        setRenderer(this);
        // Frames are drawn only when requested; onDrawFrame keeps requesting them while the player
        // is playing, which gives continuous playback.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    }

    /**
     * The listener is removed first so no callbacks arrive during teardown. Removing all handler
     * posts also ends the progress loop, and the music player is destroyed.
     */
    public void release(boolean immediate) {
        if (player != null) {
           player.removeListener(playerListener);
            releasePlayerOnGlThread(player, immediate, null);
        }
        handler.removeCallbacksAndMessages(null);
        stopFade();
        GLES20.glFinish();
    }

    public RenderPlayer getRenderPlayer() {
        return player;
    }

    public void stopFade() {
        volumeController.destroy();
    }

    /**
     * initGlView must run before videoInfo is assigned, because it checks for a null videoInfo to
     * decide whether GL setup is still needed. Playback is paused before the new player replaces
     * the old one.
     */
    public void prepareScript(Activity activity, final VideoTrimParams.TrimRange newVideoInfo, final SafeRunnable onReady) {
        Log.d("VideoSurfaceView", "initScript");
        initGlView(newVideoInfo);
        pausePlayback();
        this.videoInfo = newVideoInfo;
        ScriptBuilder builder = new ScriptBuilder(activity);
        builder.addElement(new ScriptElement(activity, false));
        final VideoTrimParams trimParams = builder.build();

        final RenderPlayer newPlayer = new RenderPlayer(new MixRenderer());
        // Runs on the GL thread after the old renderer is released, or on the calling thread when
        // there was no old player.
        SafeRunnable prepareDone = new SafeRunnable() {
            @Override
            public void run() {
                trimParams.prepare(newPlayer, newVideoInfo);
                trimParams.attach(newPlayer);
                if (onReady != null) {
                    onReady.run();
                }
            }
        };

        // swapPlayer returns false when there was no old player, so no release callback will run
        // prepareDone, and it is run here directly.
        if (!swapPlayer(newPlayer, prepareDone)) {
            prepareDone.run();
        }


    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Pauses only what is currently playing, for both the music and the video player.
     */
    public void pausePlayback() {
        if (volumeController.isPlaying()) {
            volumeController.pause();
        }
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Starts only what is not already playing.
     */
    public void resumePlayback() {
        if (!volumeController.isPlaying()) {
            volumeController.start();
        }
        if (player != null && !player.isPlaying()) {
            player.play();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Does nothing until a player is set. Exceptions from drawing are logged so that the GL
        // thread keeps running.
        if (player != null) {
            try {
                player.drawFrame();
                if (player.isPlaying()) {
                    requestRender();
                }
            } catch (Exception e) {
                Log.w("VideoSurfaceView", "onDrawFrame: ", e);
            }
        }

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A zero width or height is ignored, and an unchanged size skips the resize, the callback
        // and the redraw.
        if (width != 0 && height != 0) {
            if (width != surfaceWidth || height != surfaceHeight) {
                surfaceWidth = width;
                surfaceHeight = height;
                // Read into a local once, because swapPlayer can replace the field from another
                // thread.
                RenderPlayer currentPlayer = player;
                if (currentPlayer != null) {
                    currentPlayer.setSurfaceSize(surfaceWidth, surfaceHeight);
                }

                if (callback != null) {
                    callback.onSizeChanged(surfaceWidth, surfaceHeight);
                }

                requestRender();
            }
        }
    }

    /**
     * Prepares again with the stored clip and no ready callback; GL setup is skipped if a clip was
     * already stored.
     */
    public void start(Activity activity) {
        prepareScript(activity, videoInfo, null);
    }

    public void seekTo(int time) {
        seekTo(time, false);
    }

    public void seekTo(int time, boolean immediateExactSeek) {
        // The music position is changed only while the music is not playing.
        if (!volumeController.isPlaying()) {
            volumeController.seekTo(time);
        }
        if (player != null) {
            player.seekTo(time, immediateExactSeek);
        }
        requestRender();
    }

    /**
     * Returns true only when an old player existed, and onReleased runs only in that case, after
     * the old renderer is released on the GL thread. The new player is given the cached surface
     * size before its listener is attached. Passing null leaves the view with no player.
     */
    public boolean swapPlayer(final RenderPlayer newPlayer, final SafeRunnable onReleased) {
        boolean hasOldPlayer = false;
        if (player != null) {
            player.removeListener(playerListener);
            releasePlayerSafely(player, onReleased);
            player = null;
            hasOldPlayer = true;
        }
        if (newPlayer != null) {
            newPlayer.setSurfaceSize(surfaceWidth, surfaceHeight);
        }
        player = newPlayer;
        if (newPlayer != null) {
            newPlayer.addListener(playerListener);
        }
        return hasOldPlayer;
    }

    public void setCallback(PlaybackListener callback) {
        this.callback = callback;
    }

    public void setMusicInfo(MusicParams musicInfo) {
        this.musicInfo = musicInfo;
        volumeController.setMusic(context, musicInfo);
    }

    /**
     * Releases the current player and leaves none, so onDrawFrame draws nothing.
     */
    public void stopScript() {
        Log.d("VideoSurfaceView", "stopScript");
        swapPlayer(null, null);
    }

    public interface PlaybackListener {
        void onProgressChanged(int position);

        void onPlayingChanged(boolean isPlaying);

        void onSizeChanged(int width, int height);
    }
}
