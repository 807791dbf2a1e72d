/*
 * Wraps one MediaPlayer that is created in the constructor and released by destroy(); after that,
 * each method does nothing and isPlaying() returns false. setMusicInfo or setMusic must run before
 * start(). It resets the player, loads the chosen file or asset synchronously with looping on, and
 * seeks to the start of the music's window, into which seekTo later wraps positions.
 */
package com.teltario.microfilm.preview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.teltario.microfilm.music.MusicInfo;

import java.io.IOException;

/**
 * Player of background music.
 */
public class MusicPlayer {

    private MediaPlayer mMediaPlayer;
    private MusicInfo mMusicInfo;
    private float mVolume = 1f;

    public MusicPlayer() {
        mMediaPlayer = new MediaPlayer();
    }

    public void setMusicInfo(Context context, MusicInfo musicInfo) {
        if (mMediaPlayer == null) return;
        mMusicInfo = musicInfo;
        mMediaPlayer.stop();
        // reset() returns the player to its idle state, which setDataSource requires when a track
        // was loaded before.
        mMediaPlayer.reset();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(true);
        // With no path chosen, the player stays reset with no source.
        if (musicInfo.isUserChooseMusic()) {
            AssetFileDescriptor afd = null;
            try {
                if (mMusicInfo.isAssetsMusic()) {
                    afd = context.getAssets().openFd(musicInfo.getPath());
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } else {
                    mMediaPlayer.setDataSource(musicInfo.getPath());
                }
                mMediaPlayer.prepare();
                seekTo(0);
            } catch (Exception e) {
                // A load failure is only logged, and the player is left unprepared.
                Log.w("MusicPlayer", "prepareMusic: ", e);
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /** The video editor's music: its file, from its offset for its duration (milliseconds). */
    public void setMusic(Context context, music.MusicParams params) {
        // The asset flag stays false, so the path is always read as a plain file. For example,
        // offset 5000 and duration 30000 give a 5000 to 35000 window.
        MusicInfo info = new MusicInfo();
        info.setPath(params.getPath());
        info.setStartSec((int) params.getOffset());
        info.setEndSec((int) params.getOffset() + params.getDuration());
        setMusicInfo(context, info);
    }

    public void start() {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void destroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void seekTo(int msec) {
        if (mMediaPlayer == null) return;
        if (mMusicInfo != null && mMusicInfo.isUserChooseMusic()) {
            // Positions wrap inside the window: with a 5000 to 35000 window, msec 70000 gives
            // 70000 % 30000 = 10000, so the player seeks to 15000. An empty or reversed window
            // seeks to 0, and without chosen music msec is used unchanged.
            final int duration = mMusicInfo.getEndSec() - mMusicInfo.getStartSec();
            if (duration > 0) {
                mMediaPlayer.seekTo(mMusicInfo.getStartSec() + msec % duration);
            } else {
                mMediaPlayer.seekTo(0);
            }
        } else {
            mMediaPlayer.seekTo(msec);
        }
    }

    public void setMusicVolume(float volume) {
        if (mMediaPlayer == null) return;
        // Skips the player call when the volume is unchanged; both channels get the same value.
        if (mVolume == volume) return;

        mVolume = volume;
        mMediaPlayer.setVolume(volume, volume);
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }
}
