/*
 * Connects a VideoSurfaceView to a play button, seek bar, time labels and loading spinner, and
 * keeps them in step with playback. Surface callbacks send progress and spinner changes as
 * messages to a handler that holds the panel only weakly, and play or pause also toggles
 * keep-screen-on through WindowCallback. resetScript and stopScript record whether playback was
 * running and the player time; seekToSavedPosition puts both back after the surface changes or
 * restartScript finishes. stopVideo queues one-shot StopCallbacks that run and are cleared when
 * loading next ends. drawScreenByTime limits seek-driven redraws to one per 150 ms and hands the
 * newest deferred request to a waiting thread.
 */
package com.teltario.microfilm.preview;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.gallery.util.UiThreadRunnable;
import com.teltario.gallery.util.WorkerThreadRunnable;
import com.teltario.microfilm.music.MusicInfo;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.TimeFormat;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoControlPanel {
	public interface WindowCallback {
		void requestAddFlagKeepScreenOn();
		void requestClearFlagKeepScreenOn();
	}
	public interface StopCallback {
		void onStopCompleted();
	}
	private static class ControlPanelHandler extends Handler {
		/**
		 * Held weakly so queued messages do not keep the panel alive; handleMessage drops them
		 * once it is collected.
		 */
		private WeakReference<VideoControlPanel> mWeakRef;
		public ControlPanelHandler(VideoControlPanel videoControlPanel) {
			mWeakRef = new WeakReference<>(videoControlPanel);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Always get the control panel instance from WeakReference
			VideoControlPanel controlPanel = mWeakRef.get();
			if (controlPanel == null) {
				return;
			}
			
			switch (msg.what) {
			case MSG_PROGRESS:
				// arg1 was already clamped to the seek bar range in onPlaying.
				controlPanel.mSeekbar.setProgress(msg.arg1);
				break;
			case MSG_PROGRESSBAR:
				// arg1 carries View.VISIBLE or View.INVISIBLE from onLoading.
				controlPanel.mProgressBar.setVisibility(msg.arg1);
				break;
			}
		}
	}
	private static final int MSG_PROGRESS    = 1;
	private static final int MSG_PROGRESSBAR = 2;
	private VideoEditorActivity mActivity;
	/**
	 * Handler's default constructor binds to the looper of the thread building the panel;
	 * handleMessage touches views, so that must be the UI thread.
	 */
	private Handler             mHandler     = new ControlPanelHandler(this);
	
	// View objects
	private VideoSurfaceView mVideoView;
	private ProgressBar      mProgressBar;
	private ImageView        mIvPlay;
	private SeekBar          mSeekbar;
	private TextView         mTvCurrentTime;
	private TextView         mTvTotalTime;	
		
	private WindowCallback mWindowCallback;
	
	// Keep current status before reset script
	private Boolean mIsPlayingBeforeReset  = null;
	private Long    mPlayerTimeBeforeReset = null;
			
	public VideoControlPanel(VideoEditorActivity activity, VideoSurfaceView videoView, ProgressBar progressBar,
			ImageView ivPlay, SeekBar seekbar, TextView tvCurrentTime, TextView tvTotalTime) {
		
		mActivity      = activity;
		mVideoView     = videoView;
		mProgressBar   = progressBar;
		mIvPlay        = ivPlay;
		mSeekbar       = seekbar;
		mTvCurrentTime = tvCurrentTime;
		mTvTotalTime   = tvTotalTime;
		
		// The controls stay disabled until onSurfaceChanged enables them.
		setEnabled(false);

		mVideoView.setCallback(mSurfaceCallback);
		mVideoView.setOnClickListener(mPlayPauseListener);
		mIvPlay.setOnClickListener(mPlayPauseListener);
		mSeekbar.setOnSeekBarChangeListener(mSeekBarListener);
		// In right-to-left layouts the bar is turned around so progress grows from the right.
		if(isRTLLayoutDirection()){
			mSeekbar.setRotation(180);
		}
		mTvCurrentTime.setText(TimeFormat.msecToTimeFormat(0));
		mTvTotalTime.setText(TimeFormat.msecToTimeFormat(0));
				
	}
	
	public void setTrigglePlayPauseViews(View... views) {
		if (views == null || views.length == 0) return;
		
		for (View view : views) {
			view.setOnClickListener(mPlayPauseListener);
		}
	}
	
	public void setWindowCallback(WindowCallback callback) {
		mWindowCallback = callback;
	}
	
	public void resetScript() {
		// The snapshot is taken before the view resets; the time stays null when there is no
		// render player, so no seek is restored.
		mIsPlayingBeforeReset  = mVideoView.isPlaying();
		mPlayerTimeBeforeReset = mVideoView.getRenderPlayer() != null ? mVideoView.getRenderPlayer().getTime() : null;
		
		mVideoView.resetScript(mActivity);
	}	
	public void stopScript() {
		mIsPlayingBeforeReset  = mVideoView.isPlaying();
		mPlayerTimeBeforeReset = mVideoView.getRenderPlayer() != null ? mVideoView.getRenderPlayer().getTime() : null;
		
		mVideoView.stopScript();
	}
	
	/**
	 * Once the script is initialised, the handler stops and rewinds playback; when loading then
	 * ends, the stop callback posts seekToSavedPosition, which restores the time and play state
	 * recorded by resetScript or stopScript.
	 */
	public void restartScript(final VideoShow.UserVideoInfo info) {
		final UiThreadRunnable onInitDone = () -> {
			stopVideo(() -> mHandler.post(() -> seekToSavedPosition()));
		};
		mVideoView.initScript(mActivity, info, () -> mHandler.post(onInitDone));

	}
	
	public void setUserVideoInfo(VideoShow.UserVideoInfo info, UiThreadRunnable onInitDone) {		
		mVideoView.initScript(mActivity, info, new WorkerThreadRunnable() {
			@Override
			public void run() {				
				mActivity.runOnUiThread(onInitDone);
			}
		});
		
		// The bar covers only the trimmed span: with trim 2000 to 12000 ms the maximum is 10000
		// ms. The cast to int assumes the span fits.
		int totalDuration = (int) (info.trimEndTimeMs - info.trimStartTimeMs);
		mSeekbar.setMax(totalDuration);
		mTvTotalTime.setText(TimeFormat.msecToTimeFormat(totalDuration));
	}
	
	public void setMusicInfo(MusicInfo msicInfo) {
		mVideoView.setMusicInfo(msicInfo);
	}
	
	public void playVideo() {
		if (mWindowCallback != null) {
			// The keep-screen-on flag is requested before playback starts and cleared in
			// pauseVideo after it stops.
			mWindowCallback.requestAddFlagKeepScreenOn();
		}
		
		mIvPlay.setVisibility(View.INVISIBLE);
		mVideoView.playPreview();
	}	
	
	public void pauseVideo() {		
		mIvPlay.setVisibility(View.VISIBLE);
		mVideoView.pausePreview();
		
		if (mWindowCallback != null) {
			mWindowCallback.requestClearFlagKeepScreenOn();
		}
	}	
	
	private View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mVideoView.isPlaying()) {
				pauseVideo();
			}
			else {
				playVideo();
			}
		}
	};
	
	private VideoSurfaceView.Callback mSurfaceCallback = new VideoSurfaceView.Callback() {
		@Override
		public void onSurfaceChanged(int width, int height) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					setEnabled(true);
					seekToSavedPosition();
				}
			});
		}
		
		@Override
		public void onPlaying(int currentProgress) {
			// Progress is clamped to the bar's range: with a maximum of 10000, 10250 becomes 10000
			// and -5 becomes 0. It is then sent to the handler, which updates the bar on its own
			// thread.
			if (currentProgress < 0) {
				currentProgress = 0;
			}
			else if (currentProgress > mSeekbar.getMax()) {
				currentProgress = mSeekbar.getMax();
			}
			Message msg = Message.obtain(mHandler, MSG_PROGRESS, currentProgress, 0);
			msg.sendToTarget();
		}
		
		@Override
		public void onLoading(boolean loading) {
			Message msg = Message.obtain(mHandler, MSG_PROGRESSBAR, loading ? View.VISIBLE : View.INVISIBLE, 0);
			msg.sendToTarget();
			
			// When loading finishes, each queued callback runs once and the list is emptied.
			// CopyOnWriteArrayList lets this loop run while other threads add callbacks.
			if (!loading) {
				for (StopCallback callback : mDisposableStopCallbacks) {
					callback.onStopCompleted();
				}
				mDisposableStopCallbacks.clear();
			}
		}
	};
	
	private void seekToSavedPosition() {
		// The saved time is applied once and then cleared. The view is paused, sought to 0 and
		// then to the saved time, and the bar is updated to match.
		if (mPlayerTimeBeforeReset != null) {
			pauseVideo();
			
			mVideoView.seekTo(0, true);
			mVideoView.seekTo(mPlayerTimeBeforeReset.intValue(), true);
			mSeekbar.setProgress(mPlayerTimeBeforeReset.intValue());
			
			mPlayerTimeBeforeReset = null;
		}
		
		// Playback resumes when no snapshot exists or playback was running, so the first surface
		// change after construction starts playing.
		if (mIsPlayingBeforeReset == null || mIsPlayingBeforeReset) {
			playVideo();
		}
		mIsPlayingBeforeReset = null;
	}

	private final List<StopCallback> mDisposableStopCallbacks = new CopyOnWriteArrayList<>();
	/**
	 * The callback, if given, fires when loading next ends after this rewind to 0.
	 */
	public void stopVideo(StopCallback stopCallback) {
		if (stopCallback != null) {
			mDisposableStopCallbacks.add(stopCallback);
		}
		
		pauseVideo();
		mSeekbar.setProgress(0);
		mVideoView.seekTo(0);
	}
	
	public void setEnabled(boolean enable) {
		mVideoView.setEnabled(enable);
		mIvPlay.setEnabled(enable);
		mSeekbar.setEnabled(enable);
	}
	
	public void RePlayTheme() {
		mActivity.switchTheme();
	}
	
	public void destroy() {
		destroy(false);
	}
	
	public void destroy(boolean waitToTerminate) {
		mVideoView.destroy(waitToTerminate);
	}	

	public boolean isPlayFin() {
		return mVideoView.mIsPlayFin;
	}
	
	public boolean isPause(){
		return mIsPause;
	}

	private boolean mIsPause = false;
	
	public int getTotalProgress(){
		return mSeekbar.getMax();
	}
	public int getProgressTime(){
		return mSeekbar.getProgress();
	}

	
	private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		private boolean mIsPlayingBeforeTrackingTouch;		
		
		@Override
		public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
			mTvCurrentTime.setText(TimeFormat.msecToTimeFormat(progress));

			// Reaching the end of the bar, from a user drag or from playback, stops and rewinds to
			// 0.
			if(progress == seekbar.getMax()){
				stopVideo(null);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
			// The play state is remembered so that releasing the thumb can resume playback.
			mIsPlayingBeforeTrackingTouch = mVideoView.isPlaying();
			if (mIsPlayingBeforeTrackingTouch) {
				pauseVideo();
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
			// Releasing before the end seeks there and, if playback was running, queues a one-shot
			// callback that resumes it on the UI thread once loading finishes; releasing at the
			// end rewinds instead.
			mTimerPause  = seekbar.getProgress();
			if (mTimerPause < seekbar.getMax()) {
				mVideoView.seekTo(mTimerPause);
				
				if (mIsPlayingBeforeTrackingTouch) {
					StopCallback callback = new StopCallback() {
						@Override
						public void onStopCompleted() {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									playVideo();
								}
							});
						}
						
					};
					
					mDisposableStopCallbacks.add(callback);
				}
			}
			else {
				stopVideo(null);
			}
		}
	};	

	private boolean isRTLLayoutDirection() {
		return ((mActivity.getResources().getConfiguration().getLayoutDirection()
				== Configuration.LAYOUT_DIRECTION_RTL));
	}
	
	/////////////////
	////// DDS //////
	/////////////////
	
	private int  mTimerPause;
	/**
	 * -1 means no redraw is pending.
	 */
	private int mLastRequestDrawScreenTimeValue = -1;
	// draw screen by specified time  
	public void drawScreenByTime(int time) {		
		// Within 150 ms of the last draw, the time is stored and at most one waiter thread is
		// started. It sleeps in 10 ms steps until 150 ms have passed since both the last draw and
		// the last rejected call, then posts a redraw of the newest stored time. Example: drawn at
		// 1000, request at 1100 starts the thread; a request at 1120 replaces the value and moves
		// the rejection time to 1120, so the redraw waits until 1270.
		long now = System.currentTimeMillis();
		// avoid system cost too much time to draw screen
		if(now - mLastSuccessDrawScreenTimeMs < 150 ) {
			mLastRequestDrawScreenTimeValue = time;
			if(mSeekLastRequestDrawScreenThread == null || mSeekLastRequestDrawScreenThread.isAlive()==false) {
				mSeekLastRequestDrawScreenThread = new Thread(){
					@Override
					public void run() {
						// avoid system cost too much time to draw screen
						while(System.currentTimeMillis() - mLastFailDrawScreenTimeMs < 150
								|| System.currentTimeMillis() - mLastSuccessDrawScreenTimeMs < 150) {
							
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						mHandler.post(() -> {
							if(mLastRequestDrawScreenTimeValue!= -1) {
								drawScreenByTime(mLastRequestDrawScreenTimeValue);
							}
						});
					}
				};
				mSeekLastRequestDrawScreenThread.start();
				
			}
			else {
				mLastFailDrawScreenTimeMs = now;
			}
			return;
		}
		// Clearing the pending value stops an already posted deferred redraw from drawing again.
		mLastRequestDrawScreenTimeValue = -1;
		mLastSuccessDrawScreenTimeMs = now;
		// A time of -1 skips updating the bar and the timer but still redraws at the previous
		// time.
		if(time > -1) {
			mSeekbar.setProgress(time);
			mTimerPause = time;
			setEnabled(true);
		}
		drawScreen();
	}
	
	/**
	 * Both timestamps start at 0, so the first call always draws at once.
	 */
	private long mLastSuccessDrawScreenTimeMs;
	private long mLastFailDrawScreenTimeMs;
	private Thread mSeekLastRequestDrawScreenThread;

	private void drawScreen() {
		
		// Without a render player nothing can be drawn.
		if(mVideoView.getRenderPlayer() == null)
		{
			return;
		}		
		// seek the player to the last requested time
		mVideoView.getRenderPlayer().seekTo(mTimerPause);
		
		// Rendering is requested 10 ms later on the view's thread, after the seek has been issued.
		mVideoView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mVideoView.requestRender();
			}
		}, 10);
				
		if (mIsPause) {
			playVideo();
		}
	}
}
