/*
 * Runs a Facebook SDK login. onCreate opens a session through mFBapi unless one is already logged
 * in, and SessionStatusCallback reacts to each session state change. Once the session opens, a
 * worker thread checks permissions and loads user info. If the native app is installed, a
 * publish-permission request comes first. The thread posts one of four MSG_ codes to mHandler,
 * which reports the outcome to the static listener, clears the token on failure and finishes. The
 * status callback is attached in onStart and detached in onStop or on success.
 */
package com.teltario.socialnetwork.facebook.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.facebook.FacebookEngineInfo;
import com.teltario.socialnetwork.facebook.R;
import com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi;
import com.teltario.socialnetwork.util.AppUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;

import java.util.Arrays;
import java.util.Date;

public class FBSSONormalActivity extends AccountAuthenticatorActivity {

	private static final String TAG = FBSSONormalActivity.class.getSimpleName();
	/**
	 * One instance is kept so that addCallback and removeCallback always refer to the same object.
	 */
	private Session.StatusCallback mStatusCallback = new SessionStatusCallback();
	private FacebookApiWithGraphApi mFBapi;
	/**
	 * Static, so it outlives this activity and is shared by every instance; it may be null, and
	 * each use checks for that.
	 */
	private static LoginListener mLoginListener;
	/**
	 * True between onResume and onPause; controlProgress reads it so the progress dialog is only
	 * shown or cancelled while the activity is in the foreground.
	 */
	private boolean mIsResume = false;
	private ProgressDialog mProgressDailog;
	/**
	 * Overwritten with the session's expiration date when the session opens or its token updates;
	 * here it is only logged.
	 */
	private Date mExpiredDate = new Date();
	
    /**
     * Built when the activity is constructed. It is used only when the native app is installed, to
     * ask for publish permissions after the session opens.
     */
    private Session.NewPermissionsRequest mPublisPermissionsRequest = new Session.NewPermissionsRequest(this,
    		Arrays.asList(FacebookEngineInfo.PERMISSIONS_PUBLISH));
    
	/**
	 * Codes handled by mHandler. Denial is 0, so a message with a default what value lands in the
	 * denial case.
	 */
	private static final int MSG_LOGIN_SUCCESS 		= 1;
	private static final int MSG_PERMISSION_DENY 	= 0;
	private static final int MSG_LOGIN_FAIL 		= 2;
	private static final int MSG_LOGIN_CANCEL 		= 3;
	
	/**
	 * Static, as an Intent can't carry the listener: the caller sets it before starting this
	 * activity, and it hears the login's success or failure.
	 */
	public static void setLoginListener(LoginListener listener) {
		mLoginListener = listener;
	}
	
	/**
	 * Created during activity construction, so handleMessage runs on the main thread; worker
	 * threads post here to touch the UI and the listener.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			
			switch (msg.what){
				case MSG_LOGIN_SUCCESS:
					LogUtils.d(TAG, "MSG_LOGIN_SUCCESS");
					// Detaching first keeps later state changes, such as a token update, from
					// starting another permission check.
					Session.getActiveSession().removeCallback(mStatusCallback);
					// If sync settings are not yet stored under this key, the listener goes to
					// FBSyncSetActivity, which reports success when it finishes. Otherwise
					// success is reported here.
					if(!SharedPrefUtils.SYNC_SET.checkSyncSettings(FBSSONormalActivity.this, "com.facebook.auth.login")){
						Bundle userInfo = new Bundle();
						userInfo.putString("com.teltario.socialnetwork.data.USER_ID", mFBapi.getUserId());
						FBSyncSetActivity.setLoginListener(mLoginListener);
						Intent intent = new Intent(FBSSONormalActivity.this, FBSyncSetActivity.class);
						intent.putExtra("com.teltario.socialnetwork.data.USER_INFO", userInfo);
						startActivity(intent);					
					}else{
						if(mLoginListener != null){
							mLoginListener.onLoginSuccess(0, mFBapi.getUserId());				
						} else {
							LogUtils.d(TAG, "Login listener is null.");
						}						
					}
					// In the sync-screen branch the listener is not called here; FBSyncSetActivity
					// reports success when it finishes.
					finish();
					break;
					
				case MSG_LOGIN_CANCEL:	
					LogUtils.d(TAG, "MSG_LOGIN_CANCEL");
					if(mLoginListener != null){
						// The failure cases report fixed codes: cancel 57602, failure 57603 and
						// denial 57601, each with an empty message.
						mLoginListener.onLoginFail(0, 57602, "");	
					}else {
						LogUtils.d(TAG, "Login listener is null.");
					}
					
					if(Session.getActiveSession() != null) {
						// Clearing the cached token makes the next attempt start from a fresh
						// login instead of reusing this session.
						Session.getActiveSession().closeAndClearTokenInformation();
					}
					finish();
					break;
					
				case MSG_LOGIN_FAIL:
					LogUtils.d(TAG, "MSG_LOGIN_FAIL");
					if(mLoginListener != null){
						mLoginListener.onLoginFail(0, 57603, "");	
					}else {
						LogUtils.d(TAG, "Login listener is null.");
					}
					
					if(Session.getActiveSession() != null) {
						Session.getActiveSession().closeAndClearTokenInformation();
					}
					finish();
					break;	
					
				case MSG_PERMISSION_DENY:
					LogUtils.d(TAG, "MSG_PERMISSION_DENY");
					if(mLoginListener != null){
						mLoginListener.onLoginFail(0, 57601, "");				
					} else {
						LogUtils.d(TAG, "Login listener is null.");
					}
					
					if(Session.getActiveSession() != null) {
						Session.getActiveSession().closeAndClearTokenInformation();
					}
					
					// Unlike the other cases, denial finishes only after the user taps Ok on the
					// dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(FBSSONormalActivity.this,
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					builder.setTitle("PERMISSION_DENY")
					.setMessage("PERMISSION_DENY")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					builder.create().show();						
					break;
					
				default:					
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Runs on a worker thread because checkPermissionAndGetUserInfo is a blocking call. UI work is
	 * posted to mHandler: the spinner is shown before the call and cancelled after it. The result
	 * string picks the message: "PERMISSION_DENY" gives MSG_PERMISSION_DENY (0), "LOGIN_FAIL"
	 * gives MSG_LOGIN_FAIL (2), and any other string counts as success.
	 */
	private Runnable mRunCheckPermissionAndGetUserInfo = new Runnable() {

		@Override
		public void run() {
			mHandler.post(new controlProgress(true));
			
			String result = mFBapi.checkPermissionAndGetUserInfo();
			
			mHandler.post(new controlProgress(false));
			
			if(result.equals("PERMISSION_DENY")) {
				mHandler.sendMessage(Message.obtain(mHandler,MSG_PERMISSION_DENY));
			} else if (result.equals("LOGIN_FAIL")){
				mHandler.sendMessage(Message.obtain(mHandler,MSG_LOGIN_FAIL));				
			} else {
				// Success
				mHandler.sendMessage(Message.obtain(mHandler,MSG_LOGIN_SUCCESS));
			}
			
		}		
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);
        // Keeps the SDK's logging from including access tokens.
        Settings.removeLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        mFBapi = FacebookApiWithGraphApi.getInstance(this);
        initDialog();
        
        if (savedInstanceState != null) {
            LogUtils.d(TAG, "savedInstanceState : "+savedInstanceState);
        }
        // Passing the saved state lets initSession restore the session that onSaveInstanceState
        // stored.
        startFBLogin(savedInstanceState);
    }

    @Override
    public void onDestroy(){
    	LogUtils.d(TAG, "onDestroy()");
    	super.onDestroy();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Attached only while the activity is visible; onStop detaches it.
        Session.getActiveSession().addCallback(mStatusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(mStatusCallback);
    }
    
	@Override
    public void onResume(){
		LogUtils.d(TAG, "onResume()");
		mIsResume = true;
        super.onResume();
    }

	@Override
    public void onPause(){
		LogUtils.d(TAG, "onPause()");
		mIsResume = false;
        super.onPause();
        
        if(mHandler != null){
        	mHandler.removeCallbacks(mRunCheckPermissionAndGetUserInfo);
        }       
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		LogUtils.d(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(TAG, "onActivityResult: requestCode = " + requestCode +
       		" resultCode = " + resultCode);
        // OK and CANCELED go to the session, which then fires SessionStatusCallback with the new
        // state or an exception; any other result code just finishes.
        if ( resultCode == RESULT_OK || resultCode ==RESULT_CANCELED) {         	
        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        } else {        		
        	finish();        		
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the savedInstanceState passed to initSession in startFBLogin.
        Session.saveSession(Session.getActiveSession(), outState);
    }
    
    private void initDialog(){
    	// Not cancelable, so the user cannot dismiss it while the worker thread runs.
    	mProgressDailog = new ProgressDialog(this, R.style.Theme_Dialog_TransparentNoAnimation);
    	mProgressDailog.setCancelable(false);
    	mProgressDailog.setMessage(getString(R.string.action_loading));
    }
    
    /**
     * The token is cleared before anything else. The message "User canceled operation" maps to
     * MSG_LOGIN_CANCEL; any other message is shown in a dialog, and cancelling that dialog sends
     * MSG_LOGIN_FAIL.
     */
    private void errorHandle(Exception exception) {
        LogUtils.d(TAG, "Exception: " + exception.getMessage());
        if(Session.getActiveSession() != null) {
        	Session.getActiveSession().closeAndClearTokenInformation();
        }
        
        if(exception.getMessage().equals("User canceled operation")){
        	mHandler.sendMessage(Message.obtain(mHandler,MSG_LOGIN_CANCEL));
        }else {             
        	AlertDialog.Builder builder = new AlertDialog.Builder(FBSSONormalActivity.this , AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        	builder.setMessage(exception.getMessage()).setOnCancelListener(new DialogInterface.OnCancelListener() {        		
        		@Override
				public void onCancel(DialogInterface dialog) {
					mHandler.sendMessage(Message.obtain(mHandler,MSG_LOGIN_FAIL));
				}
        	});
        	builder.create().show();
        }  
    }
    

  	private void startFBLogin(Bundle savedInstanceState){
  		LogUtils.d(TAG, "Start login!");
		// When already logged in, the activity finishes without calling the listener.
		if(!mFBapi.isLogin()) {
            Session session = mFBapi.initSession(this, null, savedInstanceState, mStatusCallback);
            
            if(session.getAccessToken() != null || !session.getAccessToken().isEmpty()) {
            	LogUtils.d(TAG, "session.getAccessToken() != null || !session.getAccessToken().isEmpty()");
            	// Opening the session is asynchronous; the result arrives through mStatusCallback,
            	// possibly after onActivityResult.
            	mFBapi.startSession(this, mStatusCallback);
            } else {
            	mHandler.post(new showToast("Error !!"));
            	finish();
            }   
		} else {
			LogUtils.d(TAG, "FB is aready Login.");
			finish();
		}
  	}
  	
    /**
     * Posted to mHandler so that the toast is made on the main thread.
     */
    class showToast implements Runnable {
    	String MSG = "";
    	
    	showToast(String msg){
    		this.MSG = msg;
    	}
    	
		@Override
		public void run() {
			Toast.makeText(FBSSONormalActivity.this, MSG, Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * true shows the progress dialog and false cancels it; both do nothing while mIsResume is
     * false.
     */
    private class controlProgress implements Runnable{

    	boolean mEnable = false;
    	
    	public controlProgress(boolean enable){
    		mEnable = enable;
    	}
    	
		@Override
		public void run() {
			
			if(mIsResume){
				if(mEnable){
					mProgressDailog.show();
				} else {
					mProgressDailog.cancel();
				}		
			}
			
		}
    	
    }
    
    
    /**
     * An exception wins over the state. OPENED with the native app installed asks for publish
     * permissions; a granted request moves the session to OPENED_TOKEN_UPDATED, which starts the
     * check. Without the app, OPENED starts the check directly. OPENING is only logged, and other
     * states are ignored.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            LogUtils.d(TAG, "Get session callback with state:"+state.name());
            if(exception != null) {
            	errorHandle(exception);
            }else if (state.equals(SessionState.OPENED)){            	
            	if(AppUtils.checkAppIsInstalled(FBSSONormalActivity.this, "com.facebook.katana")){	           		
        			session.requestNewPublishPermissions(mPublisPermissionsRequest);    			
            	} else {
            			mExpiredDate = session.getExpirationDate();
            			new Thread(mRunCheckPermissionAndGetUserInfo).start();           		          		            		
            	}  				
            }else if (state.equals(SessionState.OPENED_TOKEN_UPDATED)){	            
            	mExpiredDate = session.getExpirationDate();
            	LogUtils.d(TAG, "Expired date = " + String.valueOf(mExpiredDate));
        		new Thread(mRunCheckPermissionAndGetUserInfo).start();            	
            }else if (state.equals(SessionState.OPENING)){
                LogUtils.d(TAG, " is Opening");
            } 
        }
    }

}
