/*
 * Plays a video full screen and hands the playback work to one of two player objects.
 * RemoteMediaUtils.isLSystem() picks the player at creation: MoviePlayerForL, which also binds a
 * remote media service and listens for remote-player broadcasts, or MoviePlayer. Each lifecycle,
 * key and state callback goes through a small initMoviePlayer* helper that makes the same
 * isLSystem() choice again. On resume, and whenever a player calls execute, the activity takes the
 * video's width and height from the media database or from MediaMetadataRetriever and requests a
 * landscape or portrait orientation. Static fields and three broadcast receivers carry the current
 * video Uri and index, orientation button clicks, and remote playback status between this activity
 * and other code.
 */
package com.teltario.gallery.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.gallery.R;
import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.common.ApiHelper;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.util.AutoBrightnessControl;
import com.teltario.gallery.util.DebugLog;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.PlayToUtils;
import com.teltario.gallery.util.RemoteMediaUtils;

/**
 * Implements both players' CheckVideoResolutionListener interfaces with the single execute(Uri)
 * method, so whichever player was created can ask for the orientation check on a new video.
 */
public class MovieActivity extends Activity
        implements MoviePlayer.CheckVideoResolutionListener,
        MoviePlayerForL.CheckVideoResolutionListener {
    private static final String TAG = "MovieActivity";


    //For remote media
    private boolean mIsFromActivityOnCreate = false;
    /**
     * Together with mIsFromActivityOnCreate, tells onResume whether it directly follows onCreate
     * or onNewIntent. onResume then clears both flags and skips its own
     * RemoteMediaUtils.getPlayToStatus() call; on the L path those entry points already call it
     * through bindRemoteMediaServiceAndInitRemoteMediaPlayer.
     */
    private boolean mIsFromActivityOnNewIntent = false;
    /**
     * Set by the REMOTEPLAYER_CLOSE broadcast. RemoteMediaPlayerHandle reads it to force a fresh
     * remote player, then resets it to false.
     */
    private boolean mRemotePlayerNotificationClose = false;
    //workaround for PlayTo
    private boolean mFirstTimeRegisterRemotePlayerReceiver = false;
    /**
     * True between onResume and onPause; the remote-player receiver reads it to decide whether to
     * change playback.
     */
    private boolean mIsInForegroundMode = false;
    /**
     * The Uri that the previous RemoteMediaPlayerHandle call saw. It starts null, so the first
     * call always counts as a path change and builds a new remote player.
     */
    private Uri mRecordUriForRemote = null;

    /**
     * Application object whose data manager both player types receive in their onCreate.
     */
    private EPhotoApp mEPhotoApp;
    /**
     * Only one of mPlayer and mPlayerL is created, according to isLSystem() at creation time;
     * every helper below dereferences the one its branch selects.
     */
    private MoviePlayer mPlayer;
    private MoviePlayerForL mPlayerL;
    /**
     * Defaults to true when the intent omits EXTRA_FINISH_ON_COMPLETION. The players get its
     * negation as a constructor argument, and their onCompletion overrides finish the activity
     * when it is true.
     */
    private boolean mFinishOnCompletion;
    /**
     * When true, the home button just finishes; otherwise it also launches EPhotoActivity.
     */
    private boolean mTreatUpAsBack;
    private Uri mUri;
    /**
     * True when a resume was held back because the keyguard was locked; onWindowFocusChanged
     * finishes the resume once focus returns and the lock is gone.
     */
    private boolean mOnResumePending;
    private View mLayout;
    /**
     * Read from the "isMmsPreview" extra; while true, isSharable hides the share item.
     */
    private boolean mMmsPreview = false;
    /**
     * Uri whose orientation was last applied. When a new Uri resolves to the same file path, the
     * orientation is left as it is.
     */
    private Uri mRecordUri = null;
    /**
     * Gates the whole orientation lookup in showOrientationLockButtonIfNeed; it is set to true at
     * declaration.
     */
    private boolean mUseVideoResolutionFlag = true;
    /**
     * Static flag that onPause sets to true, exposed through the static get/set pair below.
     */
    private static boolean mRecordVideoIndex = false;
    /**
     * Holds an int index, not a Uri. It stays -1 until the share broadcast or setCurrentVideoIndex
     * stores a value, and onPause broadcasts whatever it holds.
     */
    private static int mCurrentVideoUri = -1;
    /**
     * 1 means landscape and 2 means portrait; -1 until a width/height check runs. Each
     * synchronized lookup writes it and reads it within the same call.
     */
    private int orientationLock = -1;
    /**
     * These listeners are static and are set from outside through the static setters. They must be
     * in place before showOrientationLockButtonIfNeed or onWindowFocusChanged runs, since both
     * call them without a null check.
     */
    private static OrientationButtonVisibilityListener mOrientationButtonVisibilityListener;
    private static VideoShareListener mVideoShareListener;
    private static View.OnLayoutChangeListener mLayoutChangeListener;
    /**
     * Created only after the permission check passes, so it stays null when onCreate returns
     * early; onPause and onResume check for that.
     */
    private AutoBrightnessControl mBrightnessControl = null;
    
    /**
     * Lets the content draw behind the status and navigation bars while keeping insets stable as
     * bars show and hide. It does this only when ApiHelper reports that the flags are supported.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setSystemUiVisibility(View rootView) {
        if (ApiHelper.HAS_VIEW_SYSTEM_UI_FLAG_LAYOUT_STABLE) {
            rootView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
    
    /**
     * From Lollipop on, paints the navigation bar with the app's navigation bar colour resource.
     */
    @SuppressLint("NewApi")
    private void adjustNavigationBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            // setNavigationBarColor only takes effect while the window has
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, so that flag is set first.
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(getResources().getColor(R.color.asus_navigation_bar_color));
            Log.d(TAG, "MovieActivity adjustNavigationBarColor, will set navigation bar to black in L");
        }
    }
    
    /**
     * Order matters here: permission gate, window features, content view, intent checks,
     * receivers, action bar, intent extras, player creation, then orientation and window flags.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.i(TAG, "MovieActivity onCreate()");
        
        // Check permission in Android M
        checkPermission();
        // Check grant permission is for uri or read external storage
        // or not in Android M
        boolean IsPermissionGranted = isUriPermissionGranted() || EPhotoUtils.hasStoragePermission(this);
        // checkPermission has already started the permission screen and called finish(). A
        // finish() during onCreate goes straight to onDestroy, so the null players and
        // unregistered receivers are handled by the null checks and the try/catch there.
        if(!IsPermissionGranted) {
            return;
        }
        // Makes the first onResume after creation skip its duplicate PlayTo status query.
        mIsFromActivityOnCreate = true;
        mBrightnessControl = new AutoBrightnessControl(this);
        Log.d(TAG, "MovieActivity onCreate in, RemoteMediaUtils.isRemoteMediaWay() = " + RemoteMediaUtils.isRemoteMediaWay());
        // requestWindowFeature must run before setContentView, or the framework throws; the
        // overlay feature lets the action bar float over the video.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
        mLayout = getLayoutInflater().inflate(R.layout.movie_view, null);
        // Must run before addOnLayoutChangeListener, because this call is what assigns
        // mLayoutChangeListener.
        registerLayoutChangeListener();
        mLayout.addOnLayoutChangeListener(mLayoutChangeListener); 
        setContentView(mLayout);
        
        View rootView = findViewById(R.id.movie_view_root);
        setSystemUiVisibility(rootView);
        adjustNavigationBarColor();

        Intent intent2 = getIntent();
        mUri = intent2.getData();
        // Without a data Uri there is nothing to play, so the activity shows the empty-file toast
        // and closes before registering any receiver or creating a player.
        if (mUri == null) {
            Log.e(TAG, "MovieActivity onCreate(), mUri == null");
        	Toast.makeText(this, this.getString(R.string.empty_file), Toast.LENGTH_SHORT).show();
        	this.finish();
        	return;
        }
        
        mMmsPreview = intent2.getBooleanExtra("isMmsPreview", false);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the receiver updates
        // mUri and the static index when the shown video changes.
        registerReceiver(mBroadcast, new IntentFilter("com.teltario.gallery.videouri.forshare"), Context.RECEIVER_NOT_EXPORTED);
        // Besides the action bar, this call also stores the intent's data Uri in mUri.
        initializeActionBar(intent2);
        mEPhotoApp = (EPhotoApp) getApplication();
        mFinishOnCompletion = intent2.getBooleanExtra(
                MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
        mTreatUpAsBack = intent2.getBooleanExtra("treat-up-as-back", false);
        // Needs mFinishOnCompletion and mEPhotoApp, so it must come after both are set.
        initMoviePlayerOnCreate(rootView, intent2, bundle);

        // apply the screen orientation requested by the caller
        if(intent2.hasExtra(MediaStore.EXTRA_SCREEN_ORIENTATION)){
            int oritation_intent = intent2.getIntExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, -1);
            int oritation_request = getRequestedOrientation();
            // The caller's orientation is applied only when it differs from the current request,
            // which avoids a redundant configuration change.
            if (oritation_intent != oritation_request){
                  setRequestedOrientation(oritation_intent);
            }
        }
        
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // buttonBrightness 0 turns the hardware key backlight off while the video plays, and
        // FLAG_FULLSCREEN hides the status bar.
        winParams.buttonBrightness = 0.0f;
        winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        win.setAttributes(winParams);
        // Removes the window background so nothing is painted under the video layout.
        win.setBackgroundDrawable(null);
        
        // Lets another component force sensor landscape or portrait through a broadcast.
        registerReceiver(mOrientionButtonClickBroadcast, new IntentFilter("com.teltario.gallery.videoplayer.orientation.buttonclick"));
    }
    
    /**
     * Handles a new video sent to the running instance. It rebuilds the player only when the new
     * Uri resolves to a different file.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "MovieActivity onNewIntent()");
        mIsFromActivityOnNewIntent = true;
        Log.d(TAG, "MovieActivity onNewIntent in, RemoteMediaUtils.isRemoteMediaWay() = " + RemoteMediaUtils.isRemoteMediaWay());
        
        // setIntent is needed so later getIntent() calls, such as the ones in
        // isUriPermissionGranted, see the new intent.
        setIntent(intent);
        if (intent.getData() == null) {
            Log.e(TAG, "MovieActivity onNewIntent(), intent.getData() == null");
            Toast.makeText(this, this.getString(R.string.empty_file), Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        
        mMmsPreview = intent.getBooleanExtra("isMmsPreview", false);
        // Captured before initializeActionBar overwrites mUri with the new intent's Uri.
        Uri oldUri = mUri; 
        initializeActionBar(intent);
        String newPath = getRealPathFromURI(mUri);
        // newPath is null only when the Uri has no path part and no database path was found. Such
        // a video cannot be compared or played, so the activity closes.
        if (newPath == null) {
            Toast.makeText(this, this.getString(R.string.empty_file), Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        
        initMoviePlayerOnNewIntent(newPath, oldUri, intent);
    }

    /**
     * Resolves a Uri to a file path by querying the DATA column and reading the first row. If the
     * query gives no cursor, throws while reading, or the column is null, it falls back to
     * contentUri.getPath(). For example, a media Uri whose row stores /storage/emulated/0/a.mp4
     * returns that path; if the row's DATA is null, it returns the Uri's own path. A null Uri
     * returns null.
     */
    @SuppressWarnings("resource")
	private String getRealPathFromURI(Uri contentUri) {
    	boolean retrunValue = false;
    	String value = null;
    	String path = null;
    	if (contentUri != null) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(contentUri, proj, null,
					null, null);
			if (cursor != null) {
				try {
					// The moveToFirst result is ignored: on an empty cursor the getString call
					// throws, the catch leaves retrunValue false, and the Uri path is used.
					cursor.moveToFirst();
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					value = cursor.getString(column_index);
					retrunValue = true;
					if (value == null){
					    // still got a null path, use the original uri
					    Log.w(TAG, "getRealPathFromURI, it still get null path, use original uri and return");
                        value = contentUri.getPath();
					}
				} catch (Exception e) {
					Log.w(TAG,"cannot get theRealPath");
					DebugLog.w(TAG,"cannot get theRealPath from: " + contentUri.toString(),e);
				}finally{ Utils.closeSilently(cursor); }
			}
	
			// retrunValue stays false if the read threw, so in that case the Uri's path replaces
			// the partly read value.
			path = retrunValue ? value : contentUri.getPath();
    	}
		return path;
	}
    
    /**
     * The caller may pass a "logo-bitmap" extra; without it the action bar keeps its default logo.
     */
    private void setActionBarLogoFromIntent(Intent intent) {
        Bitmap logo = intent.getParcelableExtra("logo-bitmap");
        if (logo != null) {
        	getActionBar().setLogo(new BitmapDrawable(getResources(), logo));
        }
    }

    /**
     * Besides setting up the bar, this method stores the intent's Uri in mUri, and onNewIntent
     * relies on that. It does so before the null check on the action bar, so mUri is updated even
     * when there is no bar. An explicit EXTRA_TITLE wins; otherwise the display name is loaded
     * asynchronously.
     */
    private void initializeActionBar(Intent intent) {
        Uri uri = intent.getData();
        this.mUri = uri;
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        setActionBarLogoFromIntent(intent);
        // setDisplayOptions(options, mask) changes only the bits named in the mask and leaves the
        // other display options untouched.
        actionBar.setDisplayOptions(4, ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayOptions(8, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setBackgroundDrawable(getResources().
                getDrawable(R.color.asus_multi_select_actionbar_bg));
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (title != null) {
            actionBar.setTitle(title);
            return;
        }
        // AsyncQueryHandler runs the query on a worker thread and delivers onQueryComplete on the
        // thread that created it, here the main thread, so setTitle can be called directly.
        AsyncQueryHandler queryHandler = new AsyncQueryHandler(
                getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            	try {
            		if (cursor != null && cursor.moveToFirst()) {
            			String text = cursor.getString(0);
            			// A missing row or a null name gives a title of four spaces.
            			actionBar.setTitle(text == null ? "    " : text);
            		} else {
            			Log.d(TAG, "Use empty video title");
            			actionBar.setTitle("    ");
            		}
            	} finally {
            		Utils.closeSilently(cursor);
            	}
            }
        };
        // The projection has a single column, which is why onQueryComplete reads index 0 as the
        // display name.
        queryHandler.startQuery(0, null, uri,
                new String[]{ MediaStore.Video.Media.DISPLAY_NAME }, null, null, null);
    }

    /**
     * Share is hidden when the current Uri can't be shared. Every invalidateOptionsMenu call
     * reruns this, so the item follows later changes to mUri.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.movie, menu);
        MenuItem item = menu.findItem(R.id.action_share);
        if (!isSharable()) {
            item.setVisible(false);
        }
        return true;
    }

    private boolean isSharable() {
        return mUri != null
                && mUri.getScheme() != null
                && !mMmsPreview
                && ("file".equals(mUri.getScheme())
                || mUri.toString().indexOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) != -1);
    }
 
    /**
     * Returns true for the share and home items; z becomes false for anything else, so the
     * framework keeps looking for a handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean z = true;
        switch (menuItem.getItemId()) {
            case R.id.action_share:
                Intent intent2 = new Intent();
                intent2.setAction(Intent.ACTION_SEND);
                intent2.setType("video/*");
                // mUri may have been replaced by the share broadcast, so the send intent carries
                // the video currently shown rather than the one the activity was launched with.
                intent2.putExtra("android.intent.extra.STREAM", mUri);
                try {
                // The chooser is wrapped in a try so that a missing target only logs the
                // ActivityNotFoundException instead of crashing.
                intent2 = Intent.createChooser(intent2 ,this.getString(R.string.asus_share));
                startActivity(intent2);
                }catch(ActivityNotFoundException e) {
                	e.printStackTrace();
                }
                break;
            // Up either behaves like back or returns to EPhotoActivity; both paths finish this
            // activity.
            case android.R.id.home:
                if (mTreatUpAsBack){
                    finish();
                }else{
                    Intent intent = new Intent(this, EPhotoActivity.class);
                    startActivity(intent);
                    finish();   
                }
                break;
            default:
                z = false;
                break;
        }
        return z;
    }

    /**
     * Receives the Uri and index of the video now on screen. It stores the index statically,
     * replaces mUri, and rebuilds the menu so share visibility matches the new Uri.
     */
    private BroadcastReceiver mBroadcast = new BroadcastReceiver(){
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		Uri myUri;
    	    String stringNow = intent.getAction();
    	    Log.d(TAG, "Gallery MovieActivity Receive intent : " + stringNow);
    	    if(intent.getAction().equals("com.teltario.gallery.videouri.forshare")){
    	    	String videouri = intent.getStringExtra("currnet-video-uri");
    	    	int videoindex = intent.getIntExtra("currnet-video-index", -1);
    	    	setCurrentVideoIndex(videoindex);
    	    	Log.d(TAG, "MovieActivity for share onReceive in !!!   videoindex = " + videoindex);
    	    	myUri = Uri.parse(videouri);    
    	    	mUri = myUri;
    	    	invalidateOptionsMenu();
    	    }
    	}
     };

     /**
      * An orientation extra of 1 requests sensor landscape and 2 requests sensor portrait; any
      * other value, including the default -1, is ignored.
      */
     private BroadcastReceiver mOrientionButtonClickBroadcast = new BroadcastReceiver(){
         
         @Override
         public void onReceive(Context context, Intent intent) {
             String stringNow = intent.getAction();
             Log.d(TAG, "Gallery MovieActivity Receive intent : " + stringNow);
             if(intent.getAction().equals("com.teltario.gallery.videoplayer.orientation.buttonclick")){
                 int orientation = intent.getIntExtra("screen-orientation-set", -1);
                 Log.d(TAG, "MovieActivity for oriention button click onReceive in !!!   orientation = " + orientation);
                 if(orientation == 1)
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                 else if(orientation == 2)
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
             }
         }
      };
      
    /**
     * Requests transient audio focus on the music stream before super.onStart(). The null listener
     * means no callback arrives if focus is later lost.
     */
    @Override
    public void onStart() {
        Log.d(TAG, "MovieActivity onStart()");
        Log.d(TAG, "MovieActivity onStart in, RemoteMediaUtils.isRemoteMediaWay() = " + RemoteMediaUtils.isRemoteMediaWay());
        AudioManager am = (AudioManager)(getSystemService(AUDIO_SERVICE));
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        super.onStart();
        // Registers this activity with the application's started-activity tracking and reports a
        // screen view for "/MovieActivity".
        EPhotoAppImpl.activityStarted(this);
        AsusTracker.sendView(EPhotoAppImpl.getAppContext(),"/MovieActivity");
    }

    /**
     * Releases the focus taken in onStart and, while playback is remote, asks the remote player to
     * show its notification before the activity stops.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "MovieActivity onStop()");
        Log.d(TAG, "MovieActivity onStop in, RemoteMediaUtils.isRemoteMediaWay() = " + RemoteMediaUtils.isRemoteMediaWay());
        AudioManager am = (AudioManager)(getSystemService(AUDIO_SERVICE));
        am.abandonAudioFocus(null);
        showNotificationIfNeed();
        super.onStop();
        EPhotoAppImpl.activityStopped(this);
    }

    /**
     * Pauses the active player first, then stops brightness control, clears the foreground and
     * pending-resume flags, and publishes the current video so other components know where
     * playback stopped.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "MovieActivity onPause()");
        Log.d(TAG, "MovieActivity onPause in, RemoteMediaUtils.isRemoteMediaWay() = " + RemoteMediaUtils.isRemoteMediaWay());
        initMoviePlayerOnPause();
        super.onPause();
        if (mBrightnessControl != null) {
			mBrightnessControl.stop();
		}
        
        mIsInForegroundMode = false;
        mOnResumePending = false;
        
        // Marks the static record flag that getRecordVidoeIndexFlag exposes.
        mRecordVideoIndex = true;
        MediaItem item = initMoviePlayerGetCurrentMediaItem();
        // No broadcast is sent when the player has no current media item.
        if(item != null){
            Uri uri = item.getContentUri();
            Intent i = new Intent();
            i.setAction("com.teltario.gallery.videouri");
            i.putExtra("videouri", uri.toString());
            i.putExtra("videoindex", getCurrentVideoIndex());    
            sendBroadcast(i);
        }
        // Leaving mid-way while auto-play is running and the video is not finished switches
        // auto-play off.
        if(PlayToUtils.isAutoPlayMode() && !PlayToUtils.isAutoPlayVideoComplete()) 
        	PlayToUtils.setAutoPlayMode(false);
    }

    /**
     * Resumes the player unless the keyguard is locked. It then reattaches the resolution listener
     * and reruns the orientation button and orientation lookup for mUri.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "MovieActivity onResume()");
        
        mIsInForegroundMode = true;
        // getPlayToStatus runs only for resumes that do not directly follow onCreate or
        // onNewIntent; both flags are then cleared for the next resume.
        if(!mIsFromActivityOnCreate && !mIsFromActivityOnNewIntent)
        	RemoteMediaUtils.getPlayToStatus();
        else{
            mIsFromActivityOnCreate = false;
            mIsFromActivityOnNewIntent = false;
        }

        Log.d(TAG, "MovieActivity onResume in, RemoteMediaUtils.isRemoteMediaWay() = " + RemoteMediaUtils.isRemoteMediaWay());
        super.onResume();
        
        // With the keyguard locked, the video stays paused and mOnResumePending is set, so
        // onWindowFocusChanged resumes it once focus returns after unlocking.
        if(EPhotoUtils.isKeyguardLocked()){
        	initMoviePlayerPauseVideo();
            mOnResumePending = true;
        }else{
        	initMoviePlayerOnResume();
            mOnResumePending = false;
        }
        
        // Attached again on every resume because onNewIntent may have replaced the player without
        // setting the listener.
        initMoviePlayerSetCheckVideoResolutionListener();
        showOrientationLockButtonIfNeed(mUri);
        
        if (mBrightnessControl != null) {
			mBrightnessControl.start(this);
		}
    }

    /**
     * The player adds its state to the same bundle after the framework's state; onCreate hands
     * that bundle back to the player constructor.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        initMoviePlayerOnSaveInstanceState(outState);
    }

    /**
     * Every focus gain tells the static share listener that sharing ended, so that listener must
     * already be set. A resume left pending in onResume is completed here, or kept pending if the
     * keyguard is still locked.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged(), mOnResumePending: " + mOnResumePending + ", hasFocus = " + hasFocus);
        if(hasFocus){
        	mVideoShareListener.onVideoShareEnd();
        }
        
        if (hasFocus && mOnResumePending) {
        	Log.d(TAG, "onWindowFocusChanged(), isKeyguardLocked = " + EPhotoUtils.isKeyguardLocked());
        	if(EPhotoUtils.isKeyguardLocked()){
        		Log.d(TAG, "onWindowFocusChanged(), will pause video");
        		initMoviePlayerPauseVideo();
        		mOnResumePending = true;
        	}else{
        		Log.d(TAG, "onWindowFocusChanged(), will resume video");
        		initMoviePlayerOnResume();
        		mOnResumePending = false;
        	}
        }
    }
    
    /**
     * Clears the remote media state first, then the receivers and the player. If onCreate returned
     * early, unregisterReceiver throws for a receiver that was never registered, and the catch
     * logs it.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "MovieActivity onDestroy()");
        Log.d(TAG, "MovieActivity onDestroy in, RemoteMediaUtils.isRemoteMediaWay() = " + RemoteMediaUtils.isRemoteMediaWay());
        clearRemoteMediaVariable();
        
        try{
        	unregisterReceiver(mBroadcast);
        	unregisterReceiver(mOrientionButtonClickBroadcast);
        	unregisterRemotePlayerReleaseReceiver();
        }catch(Exception e) {
        	Log.e(TAG,"e:"+e);
        }
		initMoviePlayerOnDestroy();
		// The static field holds an anonymous listener that refers to this activity; clearing it
		// lets the destroyed activity be collected.
		mLayoutChangeListener = null;
		Log.d(TAG, "MovieActivity onDestroy in, finally, RemoteMediaUtils.isRemoteMediaWay() = " + RemoteMediaUtils.isRemoteMediaWay());
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    	Log.d(TAG, "onBackPressed");
    	super.onBackPressed();
    }

    /**
     * The player gets the key first; super.onKeyDown runs only when the player returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return initMoviePlayeronKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Same rule as onKeyDown: the player first, the framework only for keys it leaves unhandled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return initMoviePlayeronKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

	/**
	 * This runs instead of a restart for configuration changes the activity handles itself, so the
	 * menu is rebuilt here to match the new configuration.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "MovieActivity onConfigurationChanged()");
        invalidateOptionsMenu();
    }
	
	/**
	 * Static so that other classes can set and read the current index without holding this
	 * activity.
	 */
	public static void setCurrentVideoIndex(int videoindex){
		mCurrentVideoUri = videoindex;
	}
	
	public static int getCurrentVideoIndex(){
		return mCurrentVideoUri;
	}
	
	public static void setRecordVidoeIndexFlag(boolean record){
		mRecordVideoIndex = record;
	}
	
	public static boolean getRecordVidoeIndexFlag(){
		return mRecordVideoIndex;
	}
	
	/**
	 * Must be called before the window first gains focus, since onWindowFocusChanged calls the
	 * listener on every focus gain.
	 */
	public static void setVideoShareListener(VideoShareListener videoSharelistener) {
        mVideoShareListener = videoSharelistener;
    }
	
	/**
	 * Builds the listener that onCreate attaches to the root layout. In dual-window mode each
	 * layout change posts, after 1000 ms, a requestLayout on surface_view so the surface is
	 * measured again once the window size has settled.
	 */
	private void registerLayoutChangeListener() {

		mLayoutChangeListener = new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				int oldWidth = oldRight - oldLeft;
				int oldHeight = oldBottom - oldTop;
				int width = right - left;
				int height = bottom - top;

				if (EPhotoUtils.isDualWindow()) {
					// re-layout the surface once the window has settled
					Handler h = new Handler();
					// new Handler() binds to the thread running onLayoutChange, the main thread,
					// so the delayed runnable can touch views. Each layout change posts its own
					// runnable.
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							View surfaceView = findViewById(R.id.surface_view);
							if (surfaceView != null)
								surfaceView.requestLayout();
						}
					}, 1000);
				}
			}
		};
	}
	
    /**
     * Shows the orientation button for non-streaming Uris, then hides it in dual-window mode;
     * because hide runs second, dual-window always ends hidden. It then starts the resolution
     * lookup that sets the requested orientation.
     */
    private void showOrientationLockButtonIfNeed(Uri mVideoUri) {
        
    	if(!RemoteMediaUtils.isStreamingType(mVideoUri)){
    		mOrientationButtonVisibilityListener.buttonShow();
    	}
        
        if(EPhotoUtils.isDualWindow()){
        	mOrientationButtonVisibilityListener.buttonHide();
        }
        
        if(mUseVideoResolutionFlag){
        	// modify for M version
        	if(ApiHelper.AT_LEAST_M)
                queryVideoResolution(mVideoUri);
            else
            	getVideoResolutionFromMediaExtract(mVideoUri);
        }
    }
    
    /**
     * Asynchronously reads WIDTH and HEIGHT for the Uri. A video with either side at least 2160
     * uses these database values; everything else, including a failed query, goes to the metadata
     * extraction path. For example, 3840x2160 uses the database values and 1920x1080 falls back to
     * extraction.
     */
    private void queryVideoResolution(Uri mVideoUri) {
    	AsyncQueryHandler queryHandler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            	String width = null, height = null;
                try {
                    // At least two columns are required because the projection asks for width and
                    // height in that order.
                    if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 2) {                    
                    	width = cursor.getString(0);
                    	height = cursor.getString(1);
                    	if( (width != null) && (height != null) ){
                    		Log.d(TAG, "queryVideoResolution, onQueryComplete, width = " + width + ", height = " + height);
                    	}
                    	else{
                            Log.w(TAG, "queryVideoResolution, onQueryComplete, has cursor but still get width/height fail");
                    	}
                    }else{
                        Log.w(TAG, "queryVideoResolution, onQueryComplete, get width/height fail");
                    }
                } finally {
                    Utils.closeSilently(cursor);
                }
                
                // consider 4k video
                if(is4KVideoQuality(width, height)){
                	// Runs on the main thread, since onQueryComplete is delivered there.
                	getVideoResolutionFromDatabaseQuery(mVideoUri, width, height);
                }else{
                	getVideoResolutionFromMediaExtract(mVideoUri);
                }
            }

            // Either side counts, so a portrait 2160x3840 video is also treated as 4K; null
            // strings give false.
            private boolean is4KVideoQuality(String width, String height) {
            	boolean is4K= false;
    			if(width != null && height != null){
    				int W = Integer.parseInt(width);
            		int H = Integer.parseInt(height);
            		if(W >= 2160 || H >= 2160){
            	        is4K = true;
                    }
    			}
    			return is4K;
    		}
        };

        queryHandler.startQuery(0, null, mVideoUri,
                new String[]{ MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT }, null, null, null);    	
    }
    
    /**
     * MediaMetadataRetriever reads the file, so each call starts a new thread for the extraction.
     * setRequestedOrientation is then called from that thread.
     */
    private void getVideoResolutionFromMediaExtract(Uri mVideoUri) {
    	Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {    		
				getVideoResolutionForOrientationLocked(mVideoUri);    			
			}    	
        });
        
        thread.start();
	}

    /**
     * Synchronized with getVideoResolutionForOrientationLocked because both write mRecordUri and
     * orientationLock, and one of them runs on a background thread. The orientation changes only
     * when the new Uri resolves to a different path than the previous one, so reopening the same
     * video keeps the current request. The database width and height are used as stored, without
     * the rotation swap that checkExistVideoWH applies.
     */
    private synchronized void getVideoResolutionFromDatabaseQuery(Uri mVideoUri, String width, String height) {
        if( (mVideoUri == null) || (width == null) || (height == null) ){
    		Log.e(TAG, "getVideoResolutionFromDatabaseQuery, mVideoUri == null || width == null || height == null, will set default orientation");
            setDefaultOriention();
        }else{
        	boolean mVideoResolutionExist = checkExistVideoQueryWH(width, height); 
        	boolean mNeedSetOrientation = compareIfTheDifferentPath(mRecordUri, mVideoUri);
        	// Recorded before branching, so even a call that ends in the default orientation
        	// updates the comparison point for the next call.
        	mRecordUri = mVideoUri;
        	
        	if(mNeedSetOrientation){
        		if(mVideoResolutionExist){
        			if(orientationLock == 1){
        				Log.d(TAG, "getVideoResolutionFromDatabaseQuery in !!!  will set landscape");
        				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        			}else if(orientationLock == 2){
        				Log.d(TAG, "getVideoResolutionFromDatabaseQuery in !!!  will set portrait");
        				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        			}else{
        				setDefaultOriention();
        			}
        		}else{
        			setDefaultOriention();
        		}
        	}
        }
	}

	/**
	 * Sets orientationLock as a side effect even when it returns false. For example, "3840","2160"
	 * gives 1 and true; "0","0" gives 1 and false; text that does not parse throws, leaving
	 * orientationLock unchanged and returning false.
	 */
	private boolean checkExistVideoQueryWH(String width, String height) {
		int W, H;  
        try{ 
        	boolean result;
        	W = Integer.parseInt(width);
        	H = Integer.parseInt(height);
        	Log.d(TAG,"checkExistVideoQueryWH, W = " + W + ", H = " + H);
        	
        	// 1: landscape, 2: portrait
        	if(W >= H){
                orientationLock = 1;
            }else{
                orientationLock = 2;
            }
        	
        	if(W > 0 && H > 0){
                Log.d(TAG,"checkExistVideoQueryWH in !!!  W or H exist, will return true");
                result = true;
            }else{
                Log.i(TAG,"checkExistVideoQueryWH in !!!  unknown W or H, will return false");
                result = false;
            }
            return result;     
        }catch(Exception e){ 
        	e.printStackTrace();     
            return false; 
        } 
	}

	/**
	 * The extraction-path twin of getVideoResolutionFromDatabaseQuery: same null handling, path
	 * comparison and orientation choice, but with rotation-corrected sizes from the file.
	 */
	private synchronized void getVideoResolutionForOrientationLocked(Uri mVideoUri) {
		if(mVideoUri == null){
			Log.e(TAG, "getVideoResolutionForOrientationLocked, mVideoUri == null, will set default orientation");
            setDefaultOriention();
		}else{
			boolean mVideoResolutionExist = checkExistVideoWH(mVideoUri); 
			boolean mNeedSetOrientation = compareIfTheDifferentPath(mRecordUri, mVideoUri);
			mRecordUri = mVideoUri;		
			
			if(mNeedSetOrientation){
				if(mVideoResolutionExist){
					if(orientationLock == 1){
						Log.d(TAG, "getVideoResolutionForOrientationLocked in !!!  will set landscape");
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}else if(orientationLock == 2){
						Log.d(TAG, "getVideoResolutionForOrientationLocked in !!!  will set portrait");
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}else{
						setDefaultOriention();
					}
				}else{
	    			setDefaultOriention();
	    		}
			}
		}
	}

	/**
	 * Reads width, height and rotation from the file and swaps width and height for 90 or 270
	 * degrees. For example, a 1080x1920 recording with rotation 90 becomes 1920x1080, giving
	 * landscape. A rotation outside the four listed values, any missing field, or any failure
	 * leaves both sizes 0, and the method returns false with orientationLock set to 1.
	 */
	private boolean checkExistVideoWH(Uri mVideoUri) {
		
        int bitmapW = 0, bitmapH = 0;
        
        if(mVideoUri != null){
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try{
            	// The retriever takes a file path, so the Uri is resolved through the media
            	// database first; a failure here is caught below and gives zero sizes.
            	metaRetriever.setDataSource(getRealPathFromURI(mVideoUri));
            	String height_String = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            	String width_String = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            	String rotation_String = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                
            	if( height_String != null && width_String != null && rotation_String != null ){
                    Log.d(TAG,"checkExistVideoWH in !!!  use MediaMetadataRetriever, width = " + width_String + 
                    		", height = " + height_String + ", rotation = " + rotation_String);
                    
                    if(rotation_String.equalsIgnoreCase("0") || rotation_String.equalsIgnoreCase("180")){
                    	bitmapW = Integer.parseInt(width_String);
                        bitmapH = Integer.parseInt(height_String);	
                        Log.d(TAG,"checkExistVideoWH in !!!  rotation = 0 or 180, keep value");
                    }else if(rotation_String.equalsIgnoreCase("90") || rotation_String.equalsIgnoreCase("270")){
                    	bitmapW = Integer.parseInt(height_String);
                        bitmapH = Integer.parseInt(width_String);
                        Log.d(TAG,"checkExistVideoWH in !!!  rotation = 90 or 270, switch value");
                    }

                    Log.i(TAG,"checkExistVideoWH in !!!  use MediaMetadataRetriever final value, width = " + bitmapW + 
                    		", height = " + bitmapH );
            	} else{
            		Log.w(TAG,"checkExistVideoWH in !!!  use MediaMetadataRetriever, still can not get video height and width");
            	}
            }catch (Exception e) {
            	Log.w(TAG,"MediaMetadataRetriever error, " + e.toString());
            	bitmapW = 0;
            	bitmapH = 0;
           	} finally {
           		// release is in its own try so that a failure while releasing cannot replace the
           		// result already computed.
           		try {
           			metaRetriever.release();
           		} catch (Exception e) {
           			Log.w(TAG,"MediaMetadataRetriever release error, " + e.toString());
           		}
           	}
        }
        
        try{ 
        	boolean result;
        	// 1: landscape, 2: portrait
        	if(bitmapW >= bitmapH){
                orientationLock = 1;
            }else{
                orientationLock = 2;
            }
            
            if(bitmapW > 0 && bitmapH > 0){
                Log.d(TAG,"checkExistVideoWH in !!!  W or H exist, will return true");
                result = true;
            }else{
                Log.i(TAG,"checkExistVideoWH in !!!  unknown W or H, will return false");
                result = false;
            }
            return result;     
        }catch(Exception e){ 
        	e.printStackTrace();     
            return false; 
        } 
	}

    /**
     * Tablets default to sensor landscape and other devices to sensor portrait; the sensor
     * variants still allow the 180-degree flip.
     */
    private void setDefaultOriention() {
        if(EPhotoUtils.isTablet()){
            Log.d(TAG, "setDefaultOriention, will call SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else{
            Log.d(TAG, "setDefaultOriention, will call SCREEN_ORIENTATION_SENSOR_PORTRAIT");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }	
	}

	/**
	 * Returns false only when both Uris are non-null and resolve to equal file paths, so two
	 * different Uris for the same file count as unchanged. A null on either side, or a path that
	 * can't be resolved, counts as different.
	 */
	private boolean compareIfTheDifferentPath(Uri oldpath, Uri newpath){
		String oldUri, newUri;	
		boolean result = true;
		if(oldpath == null){
			Log.d(TAG,"compareIfTheDifferentPath in !!!    oldUri == null, will return true");
		}else if(newpath == null){
			Log.d(TAG,"compareIfTheDifferentPath in !!!    newUri == null, will return true");
		}else{
			Log.d(TAG,"compareIfTheDifferentPath in !!!    oldUri != null");
			oldUri = getRealPathFromURI(oldpath);
			newUri = getRealPathFromURI(newpath);
		    DebugLog.d(TAG,"oldUri = " + oldpath.toString() + ", oldPath = " + oldUri);
		    DebugLog.d(TAG,"newUri = " + newpath.toString() + ", newPath = " + newUri);

		    if (oldUri == null || newUri == null) {
		      Log.d(TAG,"compareIfTheDifferentPath in !!!  oldPath == null || newPath == null, will return true");
		    } else {
		      if (oldUri.equals(newUri)) {
		    	  Log.d(TAG,"compareIfTheDifferentPath in !!!    will return false");
		        result = false;
		      }else{
		    	  Log.d(TAG,"compareIfTheDifferentPath in !!!    will return true");
		      }
		    }
		}
		return result;
	}
	
	/**
	 * Implemented outside this class; showOrientationLockButtonIfNeed calls buttonShow and
	 * buttonHide on it.
	 */
	public interface OrientationButtonVisibilityListener {
        public void buttonShow();
        public void buttonHide();
    }
	
	public static void setOrientationButtonVisibilityListener(
            OrientationButtonVisibilityListener mListener) {  
        mOrientationButtonVisibilityListener = mListener;    
    }
	
	/**
	 * Callback registered on the player through setCheckVideoResolutionListener. It runs the same
	 * button and orientation logic as onResume, for the Uri the player passes.
	 */
	@Override
	public void execute(Uri mVideoUri) {
		showOrientationLockButtonIfNeed(mVideoUri);
	}
    
    /**
     * Creates the player for this platform branch as an anonymous subclass whose onCompletion
     * finishes the activity when mFinishOnCompletion is set. The saved-state bundle lets the
     * player restore its position. Only the L branch binds the remote media service and registers
     * the remote-player receiver for its four actions.
     */
    private void initMoviePlayerOnCreate(View rootView,
            final Intent intent,
            Bundle savedInstanceState) {
        Log.d(TAG, "MovieActivity initMoviePlayerOnCreate()");
        if (RemoteMediaUtils.isLSystem()) {
            mPlayerL = new MoviePlayerForL(rootView,
                    this,
                    intent.getData(),
                    savedInstanceState,
                    !mFinishOnCompletion){
                @Override
                public void onCompletion() {
                    if (mFinishOnCompletion) {
                        finish();
                    }
                }
            };
            mPlayerL.onCreate(intent,mEPhotoApp.getDataManager());
            mPlayerL.setCheckVideoResolutionListener(this);
            
            Log.i(TAG, "MovieActivity initMoviePlayerOnCreate(), will bind RemoteMediaService");
            bindRemoteMediaServiceAndInitRemoteMediaPlayer();
            
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("intent.action.com.asus.playto.REMOTEPLAYER_CLOSE");
            intentFilter.addAction("com.teltario.playto.action.PLAYTO_REMOTEPLAYER_RELEASE");
            intentFilter.addAction("com.teltario.playto.action.PLAYTO_REMOTEPLAYER_RELEASE_NO_BOOKMARK");
            intentFilter.addAction("com.teltario.playto.action.PLAYTO_STATUS_CHANGED");
            registerReceiver(mRemotePlayerReleaseBroadcast, intentFilter);
            // Set right after registering, so the receiver treats its first broadcast as the
            // baseline for screen-sharing mode.
            mFirstTimeRegisterRemotePlayerReceiver = true;
        } else {
            mPlayer = new MoviePlayer(rootView,
                    this,
                    intent.getData(),
                    savedInstanceState,
                    !mFinishOnCompletion){
                @Override
                public void onCompletion() {
                    if (mFinishOnCompletion) {
                        finish();
                    }
                }
            };
            mPlayer.onCreate(intent,mEPhotoApp.getDataManager());
            mPlayer.setCheckVideoResolutionListener(this);
        }
    }
    
    /**
     * Replaces the player when the new path differs from the old Uri's resolved path, and creates
     * it without saved state. Otherwise the existing player gets onCreate again with the new
     * intent. A null oldUri resolves to null, which never equals newPath, so a fresh player is
     * built. The resolution listener is reattached in onResume, not here.
     */
    private void initMoviePlayerOnNewIntent(String newPath, Uri oldUri, Intent intent){
    	if (RemoteMediaUtils.isLSystem()){
    		if(!newPath.equals(getRealPathFromURI(oldUri))){
    			mPlayerL.onDestroy();
    			mPlayerL = new MoviePlayerForL(findViewById(R.id.movie_view_root),
                        this,
                        intent.getData(),
                        null,
                        !mFinishOnCompletion){
                 @Override
                 public void onCompletion() {
                     if (mFinishOnCompletion) {
                         finish();
                     }
                 }
             };
             invalidateOptionsMenu();
             mPlayerL.onCreate(intent,mEPhotoApp.getDataManager());
    		}else{
    			mPlayerL.onCreate(intent,mEPhotoApp.getDataManager());
    		}	
        	// On the L branch the remote service is bound again for every new intent, whether or
        	// not the player was replaced.
        	bindRemoteMediaServiceAndInitRemoteMediaPlayer();
    	}else{
    		if(!newPath.equals(getRealPathFromURI(oldUri))){
    			mPlayer.onDestroy();
    			mPlayer = new MoviePlayer(findViewById(R.id.movie_view_root),
                        this,
                        intent.getData(),
                        null,
                        !mFinishOnCompletion){
                 @Override
                 public void onCompletion() {
                     if (mFinishOnCompletion) {
                         finish();
                     }
                 }
             };
             invalidateOptionsMenu();
             mPlayer.onCreate(intent,mEPhotoApp.getDataManager());
    		}else{
    			mPlayer.onCreate(intent,mEPhotoApp.getDataManager());
    		}	
    	}
    }

    private void initMoviePlayerOnPause(){
    	if (RemoteMediaUtils.isLSystem()) {
    		// The L player is told whether the window still had focus when the pause began.
    		boolean mFocusDuringOnPause = hasWindowFocus();   
    		mPlayerL.onPause(mFocusDuringOnPause);
		} else {
			mPlayer.onPause();
		}
    }
    
    private void initMoviePlayerOnResume(){
    	if(RemoteMediaUtils.isLSystem()){
			mPlayerL.onResume();
        }else{
            mPlayer.onResume();
        }
    }
    
    /**
     * Null checks cover the early return in onCreate, where no player was created.
     */
    private void initMoviePlayerOnDestroy(){
    	if (RemoteMediaUtils.isLSystem()) {
			if(mPlayerL != null)
	        	mPlayerL.onDestroy();
		} else {
			if(mPlayer != null)
				mPlayer.onDestroy();
		}
    }
    
    private void initMoviePlayerOnSaveInstanceState(Bundle outState){
    	if(RemoteMediaUtils.isLSystem()){
            mPlayerL.onSaveInstanceState(outState);
        }else{
            mPlayer.onSaveInstanceState(outState);
        }
    }
    
    private void initMoviePlayerPauseVideo(){
    	if(RemoteMediaUtils.isLSystem()){
            mPlayerL.pauseVideo();
        }else{
            mPlayer.pauseVideo();
        }
    }
    
    /**
     * May return null; onPause checks the result before broadcasting.
     */
    private MediaItem initMoviePlayerGetCurrentMediaItem(){
        return RemoteMediaUtils.isLSystem() ? mPlayerL.getCurrentMediaItem() : mPlayer.getCurrentMediaItem();
    }

    private void initMoviePlayerSetCheckVideoResolutionListener(){
    	if(RemoteMediaUtils.isLSystem()){
        	mPlayerL.setCheckVideoResolutionListener(this);
        }else{
            mPlayer.setCheckVideoResolutionListener(this);
        }
    }
    private boolean initMoviePlayeronKeyDown(int keyCode, KeyEvent event){
    	return RemoteMediaUtils.isLSystem() ? mPlayerL.onKeyDown(keyCode, event) : mPlayer.onKeyDown(keyCode, event);
    }
    
    private boolean initMoviePlayeronKeyUp(int keyCode, KeyEvent event){
    	return RemoteMediaUtils.isLSystem() ? mPlayerL.onKeyUp(keyCode, event) : mPlayer.onKeyUp(keyCode, event);
    }
    
    /**
     * Queries the PlayTo status, then registers a callback that fires once the remote service has
     * data. The callback gives mPlayerL the remote player when one exists, then routes to remote
     * or local handling. It is called only from the L branch because it uses mPlayerL.
     */
    private void bindRemoteMediaServiceAndInitRemoteMediaPlayer(){
        Log.d(TAG, "MovieActivity bindRemoteMediaServiceAndInitRemoteMediaPlayer");
        // get the PlayTo status first
        RemoteMediaUtils.getPlayToStatus();
        Log.d(TAG, "MovieActivity bindRemoteMediaServiceAndInitRemoteMediaPlayer, try to get playTo status first");
        
        RemoteMediaUtils.setRemoteMediaServiceCallback(new RemoteMediaUtils.WaitRemoteMediaServiceCallback() {
        	
            @Override        
            public void onDataGot() {
                
            	Log.i(TAG, "MovieActivity setRemoteMediaServiceCallback onDataGot !!!");
            	RemoteMediaPlayer mRemoteMediaPlayer = RemoteMediaUtils.getRemoteMediaPlayer(); 

            	if(mRemoteMediaPlayer == null){
    				Log.e(TAG, "MovieActivity setRemoteMediaServiceCallback onDataGot !!!    mRemoteMediaPlayer == null");
    			}else{
    				Log.i(TAG, "MovieActivity setRemoteMediaServiceCallback onDataGot !!!   mRemoteMediaPlayer != null");
    				mPlayerL.setRemoteMediaPlayerInstance();
    			}
    			
    			Log.w(TAG, "MovieActivity setRemoteMediaServiceCallback onDataGot !!!   RemoteMediaUtils.isRemoteMediaWay() = " 
    							+ RemoteMediaUtils.isRemoteMediaWay());
    			
    			if(RemoteMediaUtils.isRemoteMediaWay()){
    				RemoteMediaPlayerHandle();
                }else{
                	LocalMediaPlayerHandle();
                }
                
            }});
    }
    
    /**
     * Keeps the existing remote session, and only queries its status, when three things hold: the
     * video path is unchanged since the last call, the PlayTo status has not changed, and the
     * notification close was not pressed. Any one of them otherwise builds a new remote player.
     * For example, the first call has mRecordUriForRemote null, so it always initializes.
     */
    private void RemoteMediaPlayerHandle(){
    	Log.d(TAG, "MovieActivity RemoteMediaPlayerHandle");
    	
    	boolean mIsUriChange = compareIfTheDifferentPath(mRecordUriForRemote, mUri);
    	boolean keepOriginalRemotePlayer = ((!mIsUriChange) && !RemoteMediaUtils.getPlayToStatusChange()
    			&& !mRemotePlayerNotificationClose);
    	
    	Log.d(TAG, "path change = " + mIsUriChange + ", PlayTo status change = " + RemoteMediaUtils.getPlayToStatusChange() + 
    			", mRemotePlayerNotificationClose = " + mRemotePlayerNotificationClose);
    	Log.i(TAG, "keepOriginalRemotePlayer = " + keepOriginalRemotePlayer);
    	
    	// The three change markers are reset and the Uri recorded before branching, so the next
    	// call measures changes from this point.
    	RemoteMediaUtils.setPlayToStatusChange(false);
    	mRemotePlayerNotificationClose = false;
    	mRecordUriForRemote = mUri;
    	
    	if(keepOriginalRemotePlayer){
    		Log.i(TAG, "keepOriginalRemotePlayer = " + keepOriginalRemotePlayer + ", call getPlayer");
    		mPlayerL.queryVideoStatus();
    	}else{
    		Log.i(TAG, "keepOriginalRemotePlayer = " + keepOriginalRemotePlayer + ", will call mPlayerL.initRemoteMediaPlayer()");
            mPlayerL.initRemoteMediaPlayer();
    	}
    	
    }
    
    /**
     * Applies the same keyguard rule as onResume when playback stays on the device.
     */
    private void LocalMediaPlayerHandle(){
    	Log.d(TAG, "MovieActivity LocalMediaPlayerHandle");
    	if(EPhotoUtils.isKeyguardLocked()){
        	initMoviePlayerPauseVideo();
            mOnResumePending = true;
        }else{
        	initMoviePlayerOnResume();
            mOnResumePending = false;
        }
    	
    }
    
    // for PlayTo
	private BroadcastReceiver mRemotePlayerReleaseBroadcast = new BroadcastReceiver(){
		// These fields live in the single receiver instance and persist across broadcasts; the
		// bookmark fields hold the values from the last release broadcast that carried a bundle.
		private String mPath = "";
		private int mPosition = -1;
		private int mDuration = -1;
		// The two release flags are raised by the release broadcasts and cleared only when a later
		// NOT_CONNECTED status turns the release into a local resume.
		private boolean mRemotePlayerRelease = false;
		private boolean mRemotePlayerReleaseNoBookmark = false;
		// Screen-sharing video mode from the previous CONNECTED broadcast; it starts false.
		private boolean mLastScreenSharingVideoMode = false;

		// Acts only on the L branch, the only branch that registers this receiver. It keeps the
		// remote-versus-local playback state in RemoteMediaUtils in step with the PlayTo status
		// broadcasts.
		@Override
		public void onReceive(Context context, Intent intent) {
			if(RemoteMediaUtils.isLSystem()){
				Log.d("RemotePlayerReleaseReceiver", "Receive Broadcast: " + intent.getAction());
				
				String action = intent.getAction();
				if(action.equals("intent.action.com.asus.playto.REMOTEPLAYER_CLOSE")){
					Log.i("RemotePlayerReleaseReceiver", "Receive Broadcast with Bundle: " + intent.getAction() + ", mRemotePlayerNotificationClose will set true");
					mRemotePlayerNotificationClose = true;
				}else if(action.equals("com.teltario.playto.action.PLAYTO_REMOTEPLAYER_RELEASE")){
					// The release flag is raised only when the bookmark bundle is present; a
					// release without one changes nothing here.
					Bundle b = intent.getBundleExtra("key_bookmark_bundle");
					if(b!= null){
						mPath = b.getString("key_bookmark_url");
						mPosition = b.getInt("key_bookmark_position");
						mDuration = b.getInt("key_bookmark_duration");
						Log.i("RemotePlayerReleaseReceiver", "Receive Broadcast with Bundle: " + intent.getAction()
								+ ", Path: " + mPath + ", position: " + mPosition + ", duration: " + mDuration);
						mRemotePlayerRelease = true;
					}
				}else if(action.equals("com.teltario.playto.action.PLAYTO_REMOTEPLAYER_RELEASE_NO_BOOKMARK")){
					Log.i("RemotePlayerReleaseReceiver", "Receive Broadcast with Bundle: " + intent.getAction() + ", mRemotePlayerReleaseNoBookmark will set true");
					mRemotePlayerReleaseNoBookmark = true;
				}else if(action.equals("com.teltario.playto.action.PLAYTO_STATUS_CHANGED")){
					Bundle bIn = intent.getExtras();
	                int status = bIn.getInt("active_target_status");
	                // 0: not connected, 1: connecting, 2: connected
					if (status == 0){
						Log.i("RemotePlayerReleaseReceiver", "CMD_FEEDBACK_PLAYTO_STATUS status: REMOTE_TARGET_STATE_NOT_CONNECTED");
						// A release followed by NOT_CONNECTED is taken as the remote session
						// ending. Playback switches back to local,
						// determinePlayOrPauseVideoReverse is called, and both flags are cleared.
						if(mRemotePlayerRelease || mRemotePlayerReleaseNoBookmark){
						    Log.w("RemotePlayerReleaseReceiver", "REMOTEPLAYER_RELEASE && REMOTE_TARGET_STATE_NOT_CONNECTED, is PlayTo disconnection");
					    	RemoteMediaUtils.setRemoteMediaWay(false);
							mPlayerL.determinePlayOrPauseVideoReverse();
							mRemotePlayerRelease = false;
							mRemotePlayerReleaseNoBookmark = false;
						    Log.w("RemotePlayerReleaseReceiver", "REMOTEPLAYER_RELEASE && REMOTE_TARGET_STATE_NOT_CONNECTED, will resume player");
                        }	
						
					    // Reset on every disconnection, whether or not a release came first.
					    RemoteMediaUtils.setPlayToTargetType(-1);
					    RemoteMediaUtils.setScreenSharingVideoMode(false);
					    
					    if(RemoteMediaUtils.getClearVideoPreviewCallback()!=null) {
		                    Log.w("RemotePlayerReleaseReceiver", "CMD_FEEDBACK_PLAYTO_STATUS status: REMOTE_TARGET_STATE_NOT_CONNECTED, RemoteMediaUtils.getClearVideoPreviewCallback() != null, will clear videoview preview");
		                    RemoteMediaUtils.getClearVideoPreviewCallback().executeClearVideoPreview();
					     } else {
		                    Log.e("RemotePlayerReleaseReceiver", "CMD_FEEDBACK_PLAYTO_STATUS status: REMOTE_TARGET_STATE_NOT_CONNECTED, RemoteMediaUtils.getClearVideoPreviewCallback() == null, will not clear videoview preview");
		                }
					    
					} else {
						if (status == 1) {
					        Log.i("RemotePlayerReleaseReceiver", "CMD_FEEDBACK_PLAYTO_STATUS status: REMOTE_TARGET_STATE_CONNECTING");

						} else if (status == 2) { 
					        Log.i("RemotePlayerReleaseReceiver", "CMD_FEEDBACK_PLAYTO_STATUS status: REMOTE_TARGET_STATE_CONNECTED");
					        boolean screenSharingVideoMode = bIn.getBoolean("screen_sharing_video_mode_on");                    
	                        int targetType = bIn.getInt("active_target_type");
	                        
	                        Log.d("RemotePlayerReleaseReceiver", "REMOTE_TARGET_STATE_CONNECTED, targetType = " + targetType 
	                                + ", screenSharingVideoMode = " + screenSharingVideoMode
	                                + ", mFirstTimeRegisterRemotePlayerReceiver = " + mFirstTimeRegisterRemotePlayerReceiver);
	                        
	                        RemoteMediaUtils.setPlayToTargetType(targetType);
	                        RemoteMediaUtils.setScreenSharingVideoMode(screenSharingVideoMode);

	                        // PlayTo switched video share mode on a WFD target (type 1)
	                        if(!mFirstTimeRegisterRemotePlayerReceiver && 
	                        		mLastScreenSharingVideoMode != screenSharingVideoMode
	                                && targetType == 1) {
	                            
	                            // Reached only after the first broadcast, when target type 1
	                            // reports a different sharing mode than last time. With the mode
	                            // on, a foreground activity hands playback to the remote path.
	                            // With it off, playback goes back to local in all cases, and
	                            // determinePlayOrPauseVideoReverse is called only when the
	                            // activity is in the foreground.
	                            if(screenSharingVideoMode) {
	                                if(isVideoPlayerInForeground()) {
	                                    Log.d("RemotePlayerReleaseReceiver", "REMOTE_TARGET_TYPE_WFD, screenSharingVideoMode = true, isVideoPlayerInForeground = true, will call remote player handle");
	                                    RemoteMediaUtils.setRemoteMediaWay(true);
	                                    RemoteMediaPlayerHandle();
	                                } else {
	                                    Log.d("RemotePlayerReleaseReceiver", "REMOTE_TARGET_TYPE_WFD, screenSharingVideoMode = true, isVideoPlayerInForeground = false, will DO NOTHING");
	                                }
	                            } else {
	                                if(isVideoPlayerInForeground()) {
	                                    Log.d("RemotePlayerReleaseReceiver", "REMOTE_TARGET_TYPE_WFD, screenSharingVideoMode = false, isVideoPlayerInForeground = true, will set RemoteWay false and play or pause video");
	                                    RemoteMediaUtils.setRemoteMediaWay(false);
	                                    mPlayerL.determinePlayOrPauseVideoReverse();
	                                } else {
	                                    Log.d("RemotePlayerReleaseReceiver", "REMOTE_TARGET_TYPE_WFD, screenSharingVideoMode = false, isVideoPlayerInForeground = false, will set RemoteWay false and DO NOTHING");
	                                    RemoteMediaUtils.setRemoteMediaWay(false);
	                                }
	                            }
	                        }
	                        
	                        // With target type 1 and sharing off, the local preview is cleared on
	                        // every CONNECTED broadcast, not only when the mode changes.
	                        if(targetType == 1 && !screenSharingVideoMode) {
	                        	Log.d("RemotePlayerReleaseReceiver", "REMOTE_TARGET_STATE_CONNECTED, WFD && video share, will call executeClearVideoPreview");
	                        	if(RemoteMediaUtils.getClearVideoPreviewCallback()!=null) {
	                        	    Log.w("RemotePlayerReleaseReceiver", "CMD_FEEDBACK_PLAYTO_STATUS status: REMOTE_TARGET_STATE_CONNECTED, RemoteMediaUtils.getClearVideoPreviewCallback() != null, will clear videoview preview");
	    	                        RemoteMediaUtils.getClearVideoPreviewCallback().executeClearVideoPreview();
	                        	} else {
	    	                        Log.e("RemotePlayerReleaseReceiver", "CMD_FEEDBACK_PLAYTO_STATUS status: REMOTE_TARGET_STATE_CONNECTED, RemoteMediaUtils.getClearVideoPreviewCallback() == null, will not clear videoview preview");
	    	                    }
	                        }
	                     
	                        // Stored after the comparison so that the next CONNECTED broadcast
	                        // compares against this one.
	                        mLastScreenSharingVideoMode = screenSharingVideoMode;
						}
						
						//Show PlayTo related info in log
						showPlayToRelatedInfo(bIn);
					}
					
				}
				
				// Cleared after any broadcast, so only the very first broadcast after registration
				// skips the mode switch.
				mFirstTimeRegisterRemotePlayerReceiver = false;
			}
		}
		
		// Logging only: it writes the target type, friendly name and video-mode flag from the
		// status bundle.
		private void showPlayToRelatedInfo(Bundle bIn){
            
            int type = bIn.getInt("active_target_type");
            if(type==1) {
                Log.d("RemotePlayerReleaseReceiver", "CMD_FEEDBACK_PLAYTO_STATUS type: REMOTE_TARGET_TYPE_WFD");
            } else if(type==2) {
                Log.d("RemotePlayerReleaseReceiver", "CMD_FEEDBACK_PLAYTO_STATUS type: REMOTE_TARGET_TYPE_DMR");
            }
            
            String name = bIn.getString("active_target_friendly_name");
            Log.d("RemotePlayerReleaseReceiver", "KEY_ACTIVE_TARGET_FRIENDLY_NAME, name = " + name);
            Log.d("RemotePlayerReleaseReceiver", "CMD_FEEDBACK_PLAYTO_STATUS VIDEO MODE ON: " + bIn.getBoolean("screen_sharing_video_mode_on"));
        }

	};
	
	/**
	 * Mirrors the registration in initMoviePlayerOnCreate, which happens only on the L branch.
	 */
	private void unregisterRemotePlayerReleaseReceiver(){
		if(RemoteMediaUtils.isLSystem())
		    unregisterReceiver(mRemotePlayerReleaseBroadcast);
	}
	
	/**
	 * Only while playback is remote and a remote player exists, it passes this package and class
	 * name to the remote player's notification.
	 */
	private void showNotificationIfNeed(){
		if(RemoteMediaUtils.getRemoteMediaPlayer()!=null && RemoteMediaUtils.isRemoteMediaWay()){
			Log.i(TAG, "MovieActivity showNotificationIfNeed, will call showNotification");
			RemoteMediaUtils.getRemoteMediaPlayer()
				.showNotification(this.getPackageName(), MovieActivity.class.getName());
		}
	}
	
	/**
	 * Switches the shared state back to local, drops the messenger, hides the notification,
	 * releases the remote player, and unbinds the service.
	 */
	private void clearRemoteMediaVariable(){
		Log.d(TAG, "MovieActivity clearRemoteMediaVariable, will setRemoteMediaWay false");
		RemoteMediaUtils.setRemoteMediaWay(false);
		RemoteMediaUtils.setPlayToMessenger(null);
		
		if(RemoteMediaUtils.getRemoteMediaPlayer()!=null) {
			Log.i(TAG, "MovieActivity clearRemoteMediaVariable, will call hideNotification");
			RemoteMediaUtils.getRemoteMediaPlayer().hideNotification();
			RemoteMediaUtils.setRemoteMediaPlayer(null);
		}
		RemoteMediaUtils.unbindRemoteMediaService();
	}
	
	private boolean isVideoPlayerInForeground(){
	    return mIsInForegroundMode;
	}
	
	/**
	 * When neither a Uri grant nor storage permission is present, stores the launch intent on the
	 * application object, opens PermissionSettingActivity and finishes. onCreate repeats the same
	 * test afterwards to decide whether to return.
	 */
	private void checkPermission() {
	    boolean result = isUriPermissionGranted() || EPhotoUtils.hasStoragePermission(this);
	    if (!result ) {
	        ((EPhotoAppImpl) getApplicationContext()).setIntent(getIntent());
	        Intent intent = new Intent();
	        intent.setClass(MovieActivity.this, PermissionSettingActivity.class);
	        startActivity(intent);
	        finish();
	    }
	}
	
	/**
	 * True when the launch intent grants read or write access to its Uri. For example, a viewer
	 * intent with FLAG_GRANT_READ_URI_PERMISSION gives true, while a plain launch gives false and
	 * leaves the decision to the storage permission check. With no intent, Flags stays -1, which
	 * has every bit set, so the method returns true.
	 */
	@SuppressLint("NewApi")
    private boolean isUriPermissionGranted () {
            Intent itn = getIntent();
            int Flags = -1;
            if(itn != null){
                    Flags = getIntent().getFlags();
            }
            
            return (Flags&Intent.FLAG_GRANT_READ_URI_PERMISSION)!=0 || (Flags&Intent.FLAG_GRANT_WRITE_URI_PERMISSION)!=0;
    }
	
}
