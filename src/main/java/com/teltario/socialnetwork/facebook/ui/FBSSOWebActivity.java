/*
 * Logs in by handing off to the native Facebook app's ProxyAuth activity with the app id and all
 * permissions, then reads back the returned token. On a good result the token becomes mFBapi's
 * session, and a worker thread checks permissions and user info, records an outcome in mState and
 * finishes. Outcomes are reported in onDestroy: success hands the listener to FBSyncSetActivity,
 * while the other states call onLoginFail and clear the session token.
 */
package com.teltario.socialnetwork.facebook.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.facebook.FacebookEngineInfo;
import com.teltario.socialnetwork.facebook.R;
import com.teltario.socialnetwork.facebook.api.FacebookApi;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.Settings;

public class FBSSOWebActivity extends AccountAuthenticatorActivity {

	private static final String TAG = FBSSOWebActivity.class.getSimpleName();
	private FacebookApi mFBapi;
	/**
	 * Static so the caller can set it before the activity exists; it is passed on to
	 * FBSyncSetActivity on success.
	 */
	private static LoginListener mLoginListener;
	private ProgressDialog mProgressDailog;
	/**
	 * Starts as FAIL, so finishing before any outcome is recorded reports failure with code 57603.
	 */
	private LOGIN_STATE mState = LOGIN_STATE.FAIL;
	
	private Handler mHandler = new Handler();
	private static enum LOGIN_STATE{
		SUCCESS, FAIL, PERMISSION_DENY, CANCEL;
	}

	/**
	 * Static, as an Intent can't carry the listener: the caller sets it before starting this
	 * activity, and it hears the login's success or failure.
	 */
	public static void setLoginListener(LoginListener listener) {
		mLoginListener = listener;
	}

	/**
	 * Runs on a worker thread and only records the outcome; handleState acts on it from onDestroy
	 * after finish. "LOGIN_FAIL" becomes FAIL, "PERMISSION_DENY" becomes PERMISSION_DENY, and any
	 * other result becomes SUCCESS.
	 */
	private Runnable mRunCheckPermissionAndGetUserInfo = new Runnable() {

		@Override
		public void run() {		
			String result = mFBapi.checkPermissionAndGetUserInfo();
			
			if(result.equals("LOGIN_FAIL")){
				mState = LOGIN_STATE.FAIL;
			} else if (result.equals("PERMISSION_DENY")){
				mState = LOGIN_STATE.PERMISSION_DENY;
			} else {
				mState = LOGIN_STATE.SUCCESS;
			}
			finish();
		}
		
	};
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);
        Settings.removeLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        mFBapi = FacebookApi.getInstance(this);

        initDialog();
        startSingleSignOn();
    }

    private void initDialog(){
    	mProgressDailog = new ProgressDialog(this, R.style.Theme_Dialog_TransparentNoAnimation);
    	mProgressDailog.setCancelable(false);
    	mProgressDailog.setMessage(getString(R.string.action_loading));
    }
    
    private void startSingleSignOn() {
    	Intent intent = new Intent();

	    LogUtils.d("FacebookSSO", "call Proxy login");
        // An explicit component in the native app's package; the scope is the permissions joined
        // with commas, e.g. {"a","b"} gives "a,b".
        intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        
        String client_id = FacebookUtils.getAppID();
        intent.putExtra("client_id", client_id);
        intent.putExtra("scope", TextUtils.join(",", FacebookEngineInfo.PERMISSIONS_ALL));
        
        // onActivityResult matches this same request code; a result with any other code just
        // finishes.
        startActivityForResult(intent, 64206);
    }
    
	@Override
    public void onResume(){
		LogUtils.d(TAG, "onResume()");
        super.onResume();
    }

	@Override
    public void onPause(){
		LogUtils.d(TAG, "onPause()");
        super.onPause();   
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(TAG, "onActivityResult: requestCode = " + requestCode +
       		" resultCode = " + resultCode);
        
		if (requestCode == 64206) {
			// Successfully redirected.
			if (resultCode == RESULT_OK) {			
				
	            String token = data.getStringExtra("access_token");
	            String expire_time = data.getStringExtra("expires_in");

	            LogUtils.d(TAG, "Token received:" + (token != null) + " | ExpireTime:" + expire_time);
	            
	            // The whole extras bundle is passed on, including access_token and expires_in.
	            mFBapi.createSessionTokenFromWeb(data.getExtras());
	            		
                // Dismissed in onDestroy, which the worker thread's finish call leads to.
                mProgressDailog.show();
                new Thread(mRunCheckPermissionAndGetUserInfo).start();				
			// Failed.
			} else {
                String error;
				// A result without data is treated as a user cancel, with a fixed message.
				if(data == null) {
                    error = "User canceled operation";
					mState = LOGIN_STATE.CANCEL;
                } else {
                    error = data.getStringExtra("error");		
                    String error_type = data.getStringExtra("error_type");
                    LogUtils.d(TAG, "error_type:" + error_type + " | error:" + error);
                    // The dialog text is error followed directly by error_type, with no separator.
                    error += error_type;
                    
					mState = LOGIN_STATE.FAIL;
                }
				
				showErrorDialog(error);					
			}		
		} else {
			finish();
		}
    }
	
	/**
	 * The dialog has no buttons; the activity finishes only when the dialog is cancelled, for
	 * example with back.
	 */
	private void showErrorDialog(String error){
		AlertDialog.Builder builder = new AlertDialog.Builder(FBSSOWebActivity.this , AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setMessage(error).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.create().show();
	}

    @Override
    public void onDestroy(){
    	LogUtils.d(TAG, "onDestroy()");
		
    	// Dismissed here so the dialog is not left attached to a destroyed window.
    	if(mProgressDailog != null && mProgressDailog.isShowing()){
    		mProgressDailog.dismiss();
    	}

        if(mHandler != null){
        	mHandler.removeCallbacks(mRunCheckPermissionAndGetUserInfo);
        }
    	// Every finish path runs through here, so the outcome in mState is reported from one
    	// place.
    	handleState();
    	super.onDestroy();
    }
    
	private void handleState(){
		switch(mState){
			case SUCCESS:
				LogUtils.d(TAG, "LOGIN_SUCCESS");
				Bundle userInfo = new Bundle();
				userInfo.putString("com.teltario.socialnetwork.data.USER_ID", mFBapi.getUserId());
				FBSyncSetActivity.setLoginListener(mLoginListener);
				Intent intent = new Intent(this, FBSyncSetActivity.class);
				intent.putExtra("com.teltario.socialnetwork.data.USER_INFO", userInfo);
				startActivity(intent);
				break;
				
			case PERMISSION_DENY:
				LogUtils.d(TAG, "MSG_PERMISSION_DENY");
				callBackFail(57601);
				break;
				
			case FAIL:
				LogUtils.d(TAG, "MSG_LOGIN_FAIL");
				callBackFail(57603);
				break;
				
			case CANCEL:
				LogUtils.d(TAG, "MSG_LOGIN_CANCEL");
				callBackFail(57602);
				break;
		}
	}
	
	/**
	 * Reports the given code with an empty message, then clears any cached session token so a
	 * later login starts fresh.
	 */
	private void callBackFail(int result){
		if(mLoginListener != null){
			mLoginListener.onLoginFail(0, result, "");				
		} else {
			LogUtils.d(TAG, "Login listener is null.");
		}
		
		if(Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}			
	}
    
}
