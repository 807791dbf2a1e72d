package com.teltario.gallery.app;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.teltario.gallery.util.RemoteMediaUtils;

/**
 * MoviePlayer with PlayTo (L and later): while RemoteMediaUtils says the remote way is on, the
 * video plays on the PlayTo target through RemoteMediaPlayer and the local view stays paused;
 * when the target lets go, the local video goes on from where the remote one was.
 */
public class MoviePlayerForL extends MoviePlayer
        implements RemoteMediaUtils.ClearVideoPreviewCallback, RemoteMediaPlayer.EventListener {
    private static final String TAG = "MoviePlayerForL";

    public interface CheckVideoResolutionListener extends MoviePlayer.CheckVideoResolutionListener {
    }

    private RemoteMediaPlayer mRemoteMediaPlayer;
    private boolean mRemotePlaying = false;

    public MoviePlayerForL(View rootView, MovieActivity movieActivity, Uri videoUri,
            Bundle savedInstance, boolean canReplay) {
        super(rootView, movieActivity, videoUri, savedInstance, canReplay);
        RemoteMediaUtils.setClearVideoPreviewCallback(this);
    }

    /** Local pause; with the focus kept (e.g. a dialog of the PlayTo app) a remote video plays on. */
    public void onPause(boolean hasFocus) {
        if (RemoteMediaUtils.isRemoteMediaWay()) {
            Log.d(TAG, "onPause, remote way, hasFocus = " + hasFocus);
            mHasPaused = true;
            return;
        }
        onPause();
    }

    @Override
    public void onResume() {
        if (RemoteMediaUtils.isRemoteMediaWay()) {
            mHasPaused = false;
            return;
        }
        super.onResume();
    }

    public void setRemoteMediaPlayerInstance() {
        mRemoteMediaPlayer = RemoteMediaUtils.getRemoteMediaPlayer();
        if (mRemoteMediaPlayer != null) {
            mRemoteMediaPlayer.setListener(this);
        }
    }

    /** Hands the video to the PlayTo target, from the local position. */
    public void initRemoteMediaPlayer() {
        if (mRemoteMediaPlayer == null) {
            setRemoteMediaPlayerInstance();
        }
        if (mRemoteMediaPlayer == null) {
            Log.w(TAG, "initRemoteMediaPlayer, no remote player");
            return;
        }
        mVideoPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
        if (mRemoteMediaPlayer.createPlayer()) {
            // the new player's events (prepared, then play from mVideoPosition) come to this listener
            mRemoteMediaPlayer.setListener(this);
            mRemoteMediaPlayer.prepareDataSource(String.valueOf(mUri));
        }
    }

    /** The remote player is kept (same video, same target): read where it is. */
    public void queryVideoStatus() {
        if (mRemoteMediaPlayer == null) {
            setRemoteMediaPlayerInstance();
        }
        if (mRemoteMediaPlayer != null) {
            mRemotePlaying = mRemoteMediaPlayer.isPlaying();
            mVideoPosition = mRemoteMediaPlayer.getCurrentPosition();
            mVideoView.pause();
            Log.d(TAG, "queryVideoStatus, playing = " + mRemotePlaying + ", position = " + mVideoPosition);
        }
    }

    /** Back from the remote way: the local video goes on where the remote one stopped. */
    public void determinePlayOrPauseVideoReverse() {
        if (mRemoteMediaPlayer != null) {
            int position = mRemoteMediaPlayer.getCurrentPosition();
            if (position > 0) {
                mVideoPosition = position;
            }
        }
        mVideoView.seekTo(mVideoPosition);
        if (mRemotePlaying || mPlayWhenResumed) {
            playVideo();
        }
        mRemotePlaying = false;
    }

    @Override
    public void pauseVideo() {
        if (RemoteMediaUtils.isRemoteMediaWay() && mRemoteMediaPlayer != null) {
            mRemoteMediaPlayer.pause();
            mRemotePlaying = false;
        }
        super.pauseVideo();
    }

    @Override
    public void executeClearVideoPreview() {
        mVideoView.setVisibility(View.INVISIBLE);
        mVideoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrepared() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRemoteMediaPlayer.seekTo(mVideoPosition);
                mRemoteMediaPlayer.start();
            }
        });
    }

    @Override
    public void onUpdatePlayerStatus(Boolean isPlaying) {
        mRemotePlaying = isPlaying != null && isPlaying;
    }

    @Override
    public void onSeekCompleted() {
    }

    @Override
    public void onPlaybackCompleted(RemoteMediaPlayer player) {
        mRemotePlaying = false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onCompletion();
            }
        });
    }

    @Override
    public void onError(final int what, final int extra) {
        Log.e(TAG, "remote player error " + what + "/" + extra);
        mRemotePlaying = false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onError(null, what, extra);
            }
        });
    }

    @Override
    public void onInfo(int what, int extra) {
    }

    @Override
    public void onBuffering(int percent) {
    }

    @Override
    public void onReleased() {
        mRemotePlaying = false;
    }
}
