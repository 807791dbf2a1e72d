/*
 * Plays a looping video preview in a translucent dialog placed over a list item while a stylus or
 * pointer hovers over it. The constructor sets up the SurfaceView, stylus icon, surface callback
 * and listeners. Once the surface exists, playVideo builds and prepares a MediaPlayer. onPrepared
 * and onVideoSizeChanged each set a flag, and whichever one arrives second calls
 * startVideoPlayback, which resizes the window to the video and starts it. Dismissing the dialog
 * in any way releases the player and resets the flags. setListener must be called before any hover
 * exit or touch, because both dereference the listener. setDialogParams supplies the window size
 * that startVideoPlayback later scales from.
 */
package com.teltario.gallery.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.util.PenUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AirViewVideoDialog extends Dialog implements
	MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback{
	/**
	 * Passed to the player's setParameter with value 0 before the display is attached.
	 */
	private final int KEY_PARAMETER_MULTITASK_DISABLE = 5100;
	
	private AlbumPage.VideoDialogListener mVideoDialogListener;
	private int mVideoWidth;
    private int mVideoHeight;
    private MediaPlayer mMediaPlayer;
    private SurfaceView mPreview;
    private SurfaceHolder holder;
    
    private Context mContext;
    private Uri mUri;
    private int mIndex;
    /**
     * Playback starts only when both flags are true; doCleanUp clears both.
     */
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
	
	public AirViewVideoDialog (Context context ,Uri uri ,int index) {
		super(context , android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mUri = uri;
		mIndex = index;
		setContentView(R.layout.air_view_video_dialog);
		mPreview = (SurfaceView) findViewById(R.id.air_view_video_preview);
		View mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		if(mPreview != null){
		    boolean hasNewPenFeature = PenUtils.hasActiveStylusSupport(mContext);
		    try{
			// Stylus hover icon is set via reflection since the API is device specific
			if(hasNewPenFeature){
            		// Reads the static int constant through reflection; a value of 0 means there
            		// is no icon to apply, so the call is skipped.
            		Field f_styleStylusFocus = View.class.getField("STYLE_STYLUS_FOCUS");
            		f_styleStylusFocus.setAccessible(true);
            		int iconHover = f_styleStylusFocus.getInt(null);
			
			    if (iconHover != 0){
                		Method m = mPreview.getClass().getMethod("setPreferredStylusIcon", int.class);
                		m.setAccessible(true);
                		m.invoke(mPreview, iconHover);
            		    }
			} else {
	    		    PenUtils.setStylusIcon(mPreview, PenUtils.STYLUS_ICON_FOCUS);	
			}
		    }catch (Exception e) {
			// Any reflection or stylus failure is only logged, so the dialog still builds and
			// plays without the custom icon.
			Log.d("MediaPlayerDemo" , "catch exception");
            }
		}
		holder = mPreview.getHolder();
		// Playback waits for surfaceCreated, because the player needs a live surface to draw on.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal path, including hover exit and touch, so the player is
				// never left running after the dialog closes.
				releaseMediaPlayer();
				doCleanUp();
			}
		});
		
		mRootView.setOnHoverListener(new View.OnHoverListener(){
			@Override
			public boolean onHover(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_HOVER_EXIT){
					// The listener is told first and the dialog is then closed; returning false
					// leaves the hover event unconsumed.
					mVideoDialogListener.onDismiss();
					dismiss();
				}
				return false;
			}
			
		});
		
		mPreview.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					dismiss();
					// A touch closes the preview and asks the listener to open the photo at
					// mIndex, the position given at construction.
					mVideoDialogListener.onEnterPhotoPage(mIndex);
				}
				return false;
			}
			
		});
	}
	public void setListener(AlbumPage.VideoDialogListener listener){
		mVideoDialogListener = listener;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		playVideo();
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		
	}
	
	@Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v("MediaPlayerDemo", "onVideoSizeChanged called");
        // Zero sizes are ignored and mIsVideoSizeKnown stays false, so this call cannot start
        // playback.
        if (width == 0 || height == 0) {
            Log.e("MediaPlayerDemo", "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        // onPrepared makes the same check, so the later of the two callbacks starts the video
        // exactly once per preparation.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }
	
	@Override
    public void onPrepared(MediaPlayer mediaplayer) {
        Log.d("MediaPlayerDemo", "onPrepared called");
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }
	
	
	@Override
    public void onCompletion(MediaPlayer mediaPlayer) {
	
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {}
    
	private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }
	
	private void playVideo() {
        // Any earlier player is released first, so a recreated surface never leaves two players
        // running.
        releaseMediaPlayer();
        doCleanUp();
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mContext, mUri);
            setParameter(mMediaPlayer, KEY_PARAMETER_MULTITASK_DISABLE);
            mMediaPlayer.setDisplay(holder);
            // prepare is synchronous; any failure here or above is caught and logged, and the
            // video then never starts.
            mMediaPlayer.prepare();
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Looping keeps the preview repeating until the dialog is dismissed.
            mMediaPlayer.setLooping(true);
        } catch (Exception e) {
            Log.e("MediaPlayerDemo", "error: " + e.getMessage(), e);
        }
    }
	
	private void startVideoPlayback() {
        Log.v("MediaPlayerDemo", "startVideoPlayback");
        final int MAX_VIDEO_TESTURE_LENGTH_LAND = mContext.getResources().
        		getDimensionPixelSize(R.dimen.air_view_video_max_width);
        final int MAX_VIDEO_TESTURE_LENGTH_PORTRAIT = mContext.getResources().
        		getDimensionPixelSize(R.dimen.air_view_video_max_height);
        final int ACTION_BAR_HEIGHT = mContext.getResources().
        		getDimensionPixelSize(R.dimen.action_bar_height);
        
        final float density = mContext.getResources().getDisplayMetrics().scaledDensity;
		// Extra overscan in pixels; at a scaledDensity of 3 it is 36 px.
		final int VIDEO_TEXTURE_OFFSET = (int)(12*density);
		
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        int dialogWidth = wmlp.width;
        int dialogHeight = wmlp.height;
        
        int displayWidth = 0;
        int displayHeight = 0;

        // Scale the shorter video side to the dialog, keeping the aspect ratio
        int minSide = Math.min(mVideoWidth, mVideoHeight);

        // Example: a 300x300 window, offset 24 and a 720x1280 video give width 324 and height
        // 324*1280/720 = 576. If 576 exceeds the portrait maximum, it becomes (int)(576*0.9) =
        // 518. A square video also takes this branch.
        if(minSide == mVideoWidth){
        	displayWidth = dialogWidth + VIDEO_TEXTURE_OFFSET;
        	displayHeight = (int)((double)displayWidth * mVideoHeight / mVideoWidth);

        	if(displayHeight > MAX_VIDEO_TESTURE_LENGTH_PORTRAIT){
        		displayHeight = (int)(displayHeight * 0.9);
        	}
        } else if(minSide == mVideoHeight){
        	displayHeight = dialogHeight + VIDEO_TEXTURE_OFFSET;
        	displayWidth = (int)((double)displayHeight * mVideoWidth / mVideoHeight);

        	if(displayWidth > MAX_VIDEO_TESTURE_LENGTH_LAND){
        		displayWidth = (int)(displayWidth * 0.9);
        	} 
        }
        
        // If the result is still narrower (or, failing that, shorter) than the window, both sides
        // are scaled up by the same factor. Example: width 250 against 300 gives a factor of 1.2,
        // so height 400 becomes 480.
        if(displayWidth < dialogWidth){
        	double is = (double)dialogWidth / displayWidth;
        	displayWidth = dialogWidth;
        	displayHeight = (int)(displayHeight * is);
        }else if(displayHeight < dialogHeight){
        	double is = (double)dialogHeight / displayHeight;
        	displayHeight = dialogHeight;
        	displayWidth = (int)(displayWidth * is);
        }
        holder.setFixedSize(displayWidth , displayHeight);
        
        wmlp.gravity = Gravity.LEFT | Gravity.TOP;
        wmlp.width = displayWidth;
        wmlp.height = displayHeight;
        // Keeps the window's top at least half an action bar height below the top of the screen.
        if(wmlp.y < ACTION_BAR_HEIGHT / 2){
        	wmlp.y = ACTION_BAR_HEIGHT / 2;
        }
        getWindow().setAttributes(wmlp);
        mMediaPlayer.start();
    }
	
	private void releaseMediaPlayer() {
        // Nulling the field makes repeated calls harmless, since onDismiss and playVideo both call
        // this.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
	
    // Calls the vendor-specific MediaPlayer.setParameter(int, int) when it exists
    private void setParameter(MediaPlayer mp, int key) {
        // If the method is absent, the lookup fails and nothing is sent; invoke errors are also
        // printed and ignored, so playback setup continues either way.
        Method setParameterMethod = null;
        try {
            setParameterMethod = mp.getClass().getMethod("setParameter",
                    Integer.TYPE, Integer.TYPE);
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        }

        if (setParameterMethod != null) {
            try {
                setParameterMethod.invoke(mp, key, 0);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
            }
        }
    }
	
	/**
	 * Places the window's top-left corner 11*scaledDensity px up and to the left of (posX, posY)
	 * with the given size; startVideoPlayback later reads that width and height as its base.
	 */
	public void setDialogParams(int posX , int posY , int width ,int height){
		final float density = mContext.getResources().getDisplayMetrics().scaledDensity;
		
	    WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.LEFT | Gravity.TOP;
        wmlp.x = posX - (int)( 11 * density );
        wmlp.y = posY - (int)( 11 * density );
        wmlp.width = width;
        wmlp.height = height;
        getWindow().setAttributes(wmlp);
        
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Touches outside the window no longer cancel it, so it closes only through the hover-exit
        // and touch listeners or an explicit dismiss.
        setCanceledOnTouchOutside(false);
	}

}
