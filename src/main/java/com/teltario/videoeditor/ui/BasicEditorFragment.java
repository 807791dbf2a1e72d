/*
 * Base fragment for the editor screens. It holds a play/pause control, a position seek bar with
 * elapsed and total time labels, and a toolbar list that subclasses fill through initToolBar. It
 * gets the shared VideoContext from the host activity in onAttach and installs a playback listener
 * in onStart; that listener keeps the play icon, the time labels, the seek bar and the screen-on
 * flag in step with playback. Between onResume and onPause it observes the context's video list
 * and refreshes the time through onVideoListChanged. Subclasses add their own views in
 * addChildControl and can turn off the seek bar through isBasicPlayControl. The aspect-ratio menu
 * item shows a toolbar that changes the project's ratio.
 */
package com.teltario.videoeditor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;
import com.teltario.videoeditor.BasicVideoEditorActivity;
import com.teltario.videoeditor.main.AspectRatio;
import com.teltario.videoeditor.main.VideoContext;
import com.teltario.videoeditor.ui.ToolbarAdapter.ToolbarItem;
import com.teltario.videoeditor.ui.ToolbarAdapter.ToolbarListener;
import com.teltario.videoeditor.utils.Utils;

import java.util.Observable;
import java.util.Observer;

/**
 * Fragment base of editor options, including play button, play time and toolbar.
 */
class BasicEditorFragment extends Fragment {
    private static final String TAG = BasicEditorFragment.class.getSimpleName();
    /**
     * Shared by all instances. onOptionsItemSelected compares the installed list with this array
     * by reference to tell whether the aspect toolbar is the one showing.
     */
    private static final ToolbarItem[] ASPECT_TOOLBAR_LIST = new ToolbarItem[] {
            new ToolbarItem(AspectRatio.RESOLUTION_1_1.getActionDrawable()),
            new ToolbarItem(AspectRatio.RESOLUTION_3_4.getActionDrawable()),
            new ToolbarItem(AspectRatio.RESOLUTION_4_3.getActionDrawable()),
            new ToolbarItem(AspectRatio.RESOLUTION_9_16.getActionDrawable()),
            new ToolbarItem(AspectRatio.RESOLUTION_16_9.getActionDrawable()),
    };
    private Handler mHandler;
    /**
     * Moves each notification onto the UI thread through runOnUiThread. It drops the notification
     * once the fragment has no activity.
     */
    private Observer observer = new Observer() {
        @Override
        public void update(Observable observable, Object obj) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> BasicEditorFragment.this.onVideoListChanged());
        }
    };
    /**
     * Cancels any running fade, then fades the play control out and leaves its alpha at 0 when the
     * animation ends, so it stays hidden. It does nothing once the fragment has no context.
     */
    private Runnable mPlayButtonAnimationRunnable = () -> {
        if (this.mFadeInAnimation != null) {
            this.mFadeInAnimation.cancel();
        }
        Context context = getContext();
        if (context != null) {
            this.mFadeInAnimation = AnimationUtils.loadAnimation(context,
                    R.anim.play_control_fade_out);
            this.mFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPlayControl.setAlpha(0f);
                }
            });
            this.mPlayControl.startAnimation(this.mFadeInAnimation);
        }
    };

    /**
     * Package-private so subclasses such as the audio fragment can read and change the shared
     * editing state.
     */
    VideoContext mVideoContext;
    View mPlayControl;
    private View mRoot;
    private RecyclerView mToolbar;
    private ToolbarItem[] mToolbarList;
    private SeekBar mSeekBar;
    private ImageView mPlayButton;
    private TextView mCurrentTimeTextView;
    private TextView mTotalTimeTextView;
    private Animation mFadeInAnimation;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The Handler is created on the thread that runs onCreate and is used to cancel the
        // pending fade of the play control.
        mHandler = new Handler();
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_change_aspect) {
            // Playback is paused only when the toolbar is about to open from a hidden state.
            // Closing it leaves playback alone.
            if (mToolbar.getVisibility() == View.GONE) {
                mVideoContext.pauseVideo();
            }
            // If the aspect list is already installed, the menu item toggles its visibility:
            // hidden becomes visible and visible becomes hidden. Otherwise, showAspect installs
            // the list and shows it.
            if (mToolbarList == ASPECT_TOOLBAR_LIST) {
                showToolbar(mToolbar.getVisibility() == View.GONE);
            } else {
                showAspect();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAspect() {
        // A tap maps the item's index to an AspectRatio by id, applies it, rebuilds the options
        // menu so the resolution item shows the new ratio, and closes the toolbar.
        initToolBar(ASPECT_TOOLBAR_LIST, index -> {
            mVideoContext.changeResolutionRatio(AspectRatio.findResolutionById(ASPECT_TOOLBAR_LIST[index].getId()));
            // refresh resolution's menu item
            getActivity().invalidateOptionsMenu();
            showToolbar(false);
        }, true);
        // Marks the row whose id matches the current ratio. With no ratio, or no match, no index
        // is passed to setSelected.
        if (mVideoContext.getAspectRatio() != null) {
            for (int i = 0; i < ASPECT_TOOLBAR_LIST.length; i++) {
                if (ASPECT_TOOLBAR_LIST[i].getId() == mVideoContext.getAspectRatio().getId()) {
                    ((ToolbarAdapter) mToolbar.getAdapter()).setSelected(i);
                }
            }
        }
        showToolbar(true);
    }

    /**
     * Subclasses return false to hide the position seek bar. In that case mSeekBar is never
     * assigned.
     */
    protected boolean isBasicPlayControl() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a BasicVideoEditorActivity, otherwise this cast throws. Taking
        // the context here makes it available before onCreateView runs.
        mVideoContext = ((BasicVideoEditorActivity) getActivity()).getVideoContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.basic_control_fragment, container, false);
        View seebarView = mRoot.findViewById(R.id.play_seekBar);
        mPlayControl = mRoot.findViewById(R.id.playControlLayout);
        mPlayControl.setOnClickListener(view -> onPlayButtonClick());
        seebarView.setVisibility(isBasicPlayControl() ? View.VISIBLE : View.GONE);
        mPlayButton = (ImageView) mRoot.findViewById(R.id.playImage);
        mCurrentTimeTextView = (TextView) mRoot.findViewById(R.id.currentPlaytime);
        mTotalTimeTextView = (TextView) mRoot.findViewById(R.id.totalDuration);
        if (isBasicPlayControl()) {
            mSeekBar = (SeekBar) mRoot.findViewById(R.id.play_seekBar);
            // The seek bar works in percent of the duration. For example, position 30000 of 120000
            // ms gives 25. A zero duration gives 0 instead of dividing by zero.
            mSeekBar.setProgress(mVideoContext.getDurationMs() > 0
                    ? (int) (mVideoContext.getPosition() * 100 / mVideoContext.getDurationMs()) : 0);
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                private boolean isPlaying;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Maps a dragged percent back to milliseconds: 25 of a 120000 ms clip
                        // gives 30000.
                        long position = (long) ((float)progress/100 * mVideoContext.getDurationMs());
                        mVideoContext.seekVideo(position);
                        setTime(position, mVideoContext.getDurationMs());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Remembers whether the video was playing when the drag began, so that
                    // playback can be resumed when the drag ends.
                    isPlaying = mVideoContext.isPlaying();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (isPlaying) {
                        mVideoContext.playVideo();
                    }
                }
            });
        }
        ViewGroup childControl = (ViewGroup) mRoot.findViewById(R.id.childControl);
        // The toolbar is looked up before addChildControl, so subclasses can call initToolBar from
        // inside it.
        mToolbar = (RecyclerView) mRoot.findViewById(R.id.tool_bar);
        addChildControl(inflater, childControl);
        updatePlayButton();

        if (mVideoContext.getDurationMs() > 0) {
            // Fills in the progress and the time labels on a later message-loop turn rather than
            // during view creation. This is skipped when the duration is 0.
            new Handler().post(() -> {
                updateProgress(mVideoContext.getPosition());
                setTime(mVideoContext.getPosition(), mVideoContext.getDurationMs());
            });
        }

        return mRoot;
    }

    protected void addChildControl(LayoutInflater inflater, ViewGroup parent) {
    }

    /**
     * Drops any pending fade of the control, stops a fade in progress and makes the control fully
     * opaque again.
     */
    private void showPlayControl() {
        mHandler.removeCallbacks(mPlayButtonAnimationRunnable);
        if (mFadeInAnimation != null) {
            mFadeInAnimation.cancel();
        }
        mPlayControl.setAlpha(1f);
        mPlayControl.invalidate();
        if (mVideoContext.isPlaying()) {
            startHidePlayControlTimer();
        }
    }

    private void startHidePlayControlTimer() {
    }

    protected void initToolBar(ToolbarItem[] toolbarItems, ToolbarListener listener, boolean checkLast) {
        mToolbar.setAdapter(new ToolbarAdapter(toolbarItems, listener, checkLast));
        // Stores the installed array so onOptionsItemSelected can tell which list the toolbar
        // shows.
        mToolbarList = toolbarItems;
    }

    protected void showToolbar(boolean isVisible) {
        mToolbar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The icon isn't changed here. updatePlayButton changes it when the playback listener reports
     * a new state.
     */
    protected void onPlayButtonClick() {
        if (mVideoContext.isPlaying()) {
            mVideoContext.pauseVideo();
        } else {
            mVideoContext.playVideo();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mVideoContext.setPlaybackListener(getPlayBackListener());
    }

    private VideoContext.PlaybackListener getPlayBackListener() {
        return new VideoContext.PlaybackListener() {
            @Override
            public void onStateChanged(int newState) {
                // Runs before the activity check, so the icon is updated even while detached.
                updatePlayButton();

                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // The screen is kept on while playing and released only on STATE_STOP. Any other
                // state leaves the flag as it was.
                if (VideoContext.STATE_PLAYING == newState) {
                    Log.d(TAG, "addFlags FLAG_KEEP_SCREEN_ON");
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (VideoContext.STATE_STOP == newState) {
                    Log.d(TAG, "clearFlags FLAG_KEEP_SCREEN_ON");
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void onPositionChanged(long currentPosition) {
                setTime(currentPosition, mVideoContext.getDurationMs());
                updateProgress(currentPosition);
            }
        };
    }

    /**
     * Converts a position in ms to percent, for example 45000 of 90000 gives 50. The duration must
     * be greater than 0.
     */
    protected void updateProgress(long currentPosition) {
        mSeekBar.setProgress((int) (currentPosition * 100 / mVideoContext.getDurationMs()));
    }

    /**
     * While playing, the pause icon is shown. Otherwise the play control is made fully visible
     * again and the play icon is shown.
     */
    protected void updatePlayButton() {
        if (mVideoContext.isPlaying()) {
            mPlayButton.setImageResource(R.drawable.ic_pause_ic);
            //keep the original state, only re-hide when alpha is not 0
            if (mPlayControl.getAlpha() != 0f) {
                startHidePlayControlTimer();
            }
        } else {
            showPlayControl();
            mPlayButton.setImageResource(R.drawable.ic_play_arrow_ic);
        }
    }

    public void setTime(long currentTime, final long totalTime) {
        // The labels are null-checked before use, since setTime is public and may be called before
        // the views exist.
        if (mCurrentTimeTextView != null) {
            mCurrentTimeTextView.setText(Utils.getStringForTime(currentTime));
        }
        if (mTotalTimeTextView != null) {
            mTotalTimeTextView.setText(Utils.getStringForTime(totalTime));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is observed only while the fragment is resumed. The direct call then picks up
        // any change made while it was paused.
        mVideoContext.getVideos().addObserver(observer);
        onVideoListChanged();
    }

    @Override
    public void onPause() {
        mVideoContext.getVideos().deleteObserver(observer);
        super.onPause();
    }

    /**
     * Subclasses override this to react to changes in the video list. The base version only
     * refreshes the time labels.
     */
    protected void onVideoListChanged() {
        setTime(mVideoContext.getPosition(), mVideoContext.getDurationMs());
    }
}
