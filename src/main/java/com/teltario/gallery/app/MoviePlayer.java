/*
 * Wraps a VideoView and its MediaController as the playback engine of MovieActivity. The
 * constructor wires the view's prepared, completion and error listeners, registers with
 * MovieActivity's static hooks for the orientation button and share end, and restores position and
 * play state from a saved bundle. onCreate then resolves the intent's URI to a MediaItem,
 * announces that URI inside the app and starts playback. mVideoPosition, mPlayWhenResumed and
 * mHasPaused carry the playback state between onPause, onResume and onSaveInstanceState.
 * MoviePlayerForL extends it, and both the normal end and a playback error reach the overridable
 * onCompletion().
 */
package com.teltario.gallery.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.teltario.gallery.R;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;

/**
 * The local player of MovieActivity: plays the video of the intent in the layout's surface_view
 * (a VideoView) with a media controller, keeps the position across pause and rotation, tells the
 * activity the video it shows (share, orientation lock) and offers the orientation button.
 */
public class MoviePlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, VideoShareListener {
    private static final String TAG = "MoviePlayer";

    /**
     * Bundle keys for the position in ms and for whether playback was running. onSaveInstanceState
     * writes them and the constructor reads them back.
     */
    private static final String KEY_VIDEO_POSITION = "video-position";
    private static final String KEY_PLAYING = "video-playing";

    /**
     * Optional hook called from onPrepared with the current URI, once the player has prepared the
     * video.
     */
    public interface CheckVideoResolutionListener {
        void execute(Uri videoUri);
    }

    protected final Activity mActivity;
    protected final Context mContext;
    protected final VideoView mVideoView;
    protected final View mOrientationButton;
    protected final MediaController mController;
    protected Uri mUri;
    protected MediaItem mMediaItem;
    /**
     * Position in ms to resume from. onCompletion resets it to 0, so a replay after the end starts
     * at the beginning.
     */
    protected int mVideoPosition = 0;
    /**
     * Set by onPause and cleared by onResume. While it is set, the fields captured in onPause,
     * rather than the paused view, hold the state to save and restore.
     */
    protected boolean mHasPaused = false;
    /**
     * Whether playback should start on create or resume. It defaults to true, so a fresh open
     * plays at once.
     */
    protected boolean mPlayWhenResumed = true;
    /**
     * When true, the controller stays up at the end of the video so the user can press play again.
     */
    private final boolean mCanReplay;
    private CheckVideoResolutionListener mCheckVideoResolutionListener;

    public MoviePlayer(View rootView, final MovieActivity movieActivity, Uri videoUri,
            Bundle savedInstance, boolean canReplay) {
        mActivity = movieActivity;
        mContext = movieActivity.getApplicationContext();
        mVideoView = (VideoView) rootView.findViewById(R.id.surface_view);
        mOrientationButton = rootView.findViewById(R.id.movie_orientation_button);
        mUri = videoUri;
        mCanReplay = canReplay;

        // Anchored to the video view, so the controls appear over the video.
        mController = new MediaController(movieActivity);
        mController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mController);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        if (mOrientationButton != null) {
            mOrientationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotate();
                }
            });
        }
        // Registered through static MovieActivity setters. onDestroy passes null for the
        // orientation listener so the activity stops calling this player.
        MovieActivity.setOrientationButtonVisibilityListener(
                new MovieActivity.OrientationButtonVisibilityListener() {
                    @Override
                    public void buttonShow() {
                        setOrientationButtonVisible(true);
                    }

                    @Override
                    public void buttonHide() {
                        setOrientationButtonVisible(false);
                    }
                });
        MovieActivity.setVideoShareListener(this);

        // A restored bundle overrides the defaults. For example, rotating while paused at 12 s
        // restores position 12000 and mPlayWhenResumed false, so onCreate seeks there without
        // starting.
        if (savedInstance != null) {
            mVideoPosition = savedInstance.getInt(KEY_VIDEO_POSITION, 0);
            mPlayWhenResumed = savedInstance.getBoolean(KEY_PLAYING, true);
        }
    }

    /** Finds the item of the video and starts it; tells the activity which video it shows. */
    public void onCreate(Intent intent, DataManager dataManager) {
        // The intent's URI replaces the one given to the constructor.
        mUri = intent.getData();
        mMediaItem = findMediaItem(dataManager, mUri, intent.getType());
        Log.d(TAG, "onCreate, uri = " + mUri + ", item = " + mMediaItem);

        // setPackage limits the broadcast to this app's own receivers; it carries the current
        // video's URI and its index.
        Intent share = new Intent("com.teltario.gallery.videouri.forshare");
        share.setPackage(mContext.getPackageName());
        share.putExtra("currnet-video-uri", String.valueOf(mUri));
        share.putExtra("currnet-video-index", MovieActivity.getCurrentVideoIndex());
        mActivity.sendBroadcast(share);

        mVideoView.setVideoURI(mUri);
        // The seek comes before start, so a restored position doesn't first play from 0. Position
        // 0 needs no seek.
        if (mVideoPosition > 0) {
            mVideoView.seekTo(mVideoPosition);
        }
        if (mPlayWhenResumed) {
            mVideoView.start();
        }
    }

    /**
     * Returns null for a null data manager or URI, for a URI with no known path, for an object
     * that is not a MediaItem, and for a RuntimeException during lookup. getCurrentMediaItem() can
     * therefore be null.
     */
    private static MediaItem findMediaItem(DataManager dataManager, Uri uri, String type) {
        if (dataManager == null || uri == null) {
            return null;
        }
        try {
            Path path = dataManager.findPathByUri(uri, type);
            MediaObject object = path == null ? null : dataManager.getMediaObject(path);
            return object instanceof MediaItem ? (MediaItem) object : null;
        } catch (RuntimeException e) {
            Log.w(TAG, "no media item for " + uri + ": " + e);
            return null;
        }
    }

    public MediaItem getCurrentMediaItem() {
        return mMediaItem;
    }

    public void setCheckVideoResolutionListener(CheckVideoResolutionListener listener) {
        mCheckVideoResolutionListener = listener;
    }

    public void onPause() {
        mHasPaused = true;
        // The state and position are read before pausing, because once paused isPlaying() reports
        // false and the choice to resume playing would be lost.
        mPlayWhenResumed = mVideoView.isPlaying();
        mVideoPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
    }

    public void onResume() {
        // Acts only after an onPause of this player, so the first resume after onCreate doesn't
        // seek or start a second time.
        if (mHasPaused) {
            mHasPaused = false;
            mVideoView.seekTo(mVideoPosition);
            if (mPlayWhenResumed) {
                mVideoView.start();
            }
        }
    }

    public void pauseVideo() {
        // The user's choice goes into mPlayWhenResumed so a later onResume or save keeps it.
        // playVideo records the opposite choice.
        mPlayWhenResumed = false;
        mVideoView.pause();
    }

    public void playVideo() {
        mPlayWhenResumed = true;
        mVideoView.start();
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    public void onDestroy() {
        // Clears the activity's static reference so it no longer calls back into this player after
        // playback is released.
        MovieActivity.setOrientationButtonVisibilityListener(null);
        mVideoView.stopPlayback();
    }

    public void onSaveInstanceState(Bundle outState) {
        // After onPause the captured values are saved, since the paused view would report not
        // playing. Before any pause, the live position and state are read.
        outState.putInt(KEY_VIDEO_POSITION, mHasPaused ? mVideoPosition : mVideoView.getCurrentPosition());
        outState.putBoolean(KEY_PLAYING, mHasPaused ? mPlayWhenResumed : mVideoView.isPlaying());
    }

    /** Headset and media keys play and pause; other keys go to the activity. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key-down repeats from a held key don't toggle again, but media keys are still consumed
        // so the activity doesn't act on them either.
        if (event.getRepeatCount() > 0) {
            return isMediaKey(keyCode);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (mVideoView.isPlaying()) {
                    pauseVideo();
                } else {
                    playVideo();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                pauseVideo();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                playVideo();
                return true;
            default:
                return false;
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the key-up of the same media keys that onKeyDown handles, so the activity never
        // sees half of the pair.
        return isMediaKey(keyCode);
    }

    private static boolean isMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE;
    }

    /** The orientation button: asks the activity for the other orientation (1 landscape, 2 portrait). */
    protected void rotate() {
        // Anything other than landscape (portrait, square or undefined) counts as portrait and
        // asks for 1, so a tap always requests the other orientation.
        boolean portrait = mActivity.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
        Intent intent = new Intent("com.teltario.gallery.videoplayer.orientation.buttonclick");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("screen-orientation-set", portrait ? 1 : 2);
        mActivity.sendBroadcast(intent);
    }

    private void setOrientationButtonVisible(boolean visible) {
        if (mOrientationButton != null) {
            mOrientationButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onVideoShareEnd() {
        // Brings the playback controls back once sharing ends.
        mController.show();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called when the player has prepared the video, so the listener gets the URI of a video
        // that has loaded.
        if (mCheckVideoResolutionListener != null) {
            mCheckVideoResolutionListener.execute(mUri);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The position is reset first, so a resume or save after the end starts the next play from
        // 0. show(0) keeps the controller up with no timeout.
        mVideoPosition = 0;
        if (mCanReplay) {
            mController.show(0);
        }
        onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and doesn't call onCompletion. Instead, the page's onCompletion() runs here once, after
        // a short toast.
        Log.e(TAG, "cannot play " + mUri + ": " + what + "/" + extra);
        Toast.makeText(mContext, R.string.movie_cannot_play, Toast.LENGTH_SHORT).show();
        onCompletion();
        return true;
    }

    /** Called when the video ends or can't be played; MovieActivity finishes here. */
    public void onCompletion() {
    }
}
