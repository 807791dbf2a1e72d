/*
 * Runs the Twitter SDK's sign-in screen and handles its result. On success, the returned token,
 * secret, user id and screen name are stored, sign-in is restored, and TwitterSyncSetActivity is
 * launched with them in a bundle. On failure, the static login listener gets a fixed error. On
 * every path the SSO flow is closed and this activity finishes.
 */
package com.teltario.socialnetwork.twitter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.twitter.TwitterDispatcher;
import com.teltario.socialnetwork.twitter.api.TwitterApi;
import com.teltario.socialnetwork.twitter.util.TwitterUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.twitter.android.sdk.Twitter;

public class TwitterSSOActivity extends Activity {

    private static final String TAG = "TwitterSSOActivity";
    private Twitter mTwitter;
	/**
	 * Static, so it outlives instances; it must be set before this activity starts, because
	 * onActivityResult reads it and also passes it on to TwitterSyncSetActivity.
	 */
	private static LoginListener mLoginListener;
	

    public static void setLoginListener(LoginListener loginListener) {
        mLoginListener = loginListener;
    }
    
    public TwitterSSOActivity() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTwitter = new Twitter(TwitterUtils.getAppKey(), TwitterUtils.getAppSecret());
    	// Authorization starts only on a fresh create; after recreation from saved state, the
    	// pending result is awaited instead of opening a second auth screen.
    	if (savedInstanceState == null) {
    		mTwitter.startAuthActivityForResult(this, 1);
    	}
    }
    
    @Override
    protected void onPause() {
        LogUtils.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 1) {
    		if (resultCode == RESULT_OK) {
    			String token = data.getStringExtra("tk");
    			// If the extra is missing, the id becomes "0".
    			String userId = String.valueOf(data.getLongExtra("user_id", 0));
    			String tokenSecret = data.getStringExtra("ts");
    			String userName = data.getStringExtra("screen_name");
    			//Storing auth data
    			SharedPrefUtils.AUTH_DATA.storeAuthData(this, "com.teltario.zenui.account.twitter",
                        token, tokenSecret, userName, userId, null);
    			// Runs after the credentials are written, so the dispatcher restores from the
    			// newly stored data.
    			TwitterDispatcher.getInstance(this).restoreSignIn();
    			
    			Bundle login_status = new Bundle();
                login_status.putString("com.teltario.socialnetwork.data.ACCESS_TOKEN", token);
                login_status.putString("com.teltario.socialnetwork.data.USER_ID", userId);
                login_status.putString("com.teltario.socialnetwork.data.TOKEN_SECRET", tokenSecret);
                login_status.putString("com.teltario.socialnetwork.data.USER_NAME", userName);
                
                // launch Sync Setting activity
                TwitterSyncSetActivity.setLoginListener(mLoginListener);

                // The credentials travel as a nested Bundle under the USER_INFO key.
                Intent syncIntent = new Intent(this, TwitterSyncSetActivity.class);
                syncIntent.putExtra("com.teltario.socialnetwork.data.USER_INFO", login_status);    
                startActivity(syncIntent);
    		} else {
    			if (mLoginListener != null) {
                    // The listener is null-checked because it is static and may never have been
                    // set.
                    mLoginListener.onLoginFail(1, 57603, "");
                }
			}
    	} else {
    		if (mLoginListener != null) {
                mLoginListener.onLoginFail(1, 57603, "");
            }
		}
		     
    	// Reached on success, cancel and an unexpected request code alike, so the SSO flow is
    	// always closed before the activity ends.
    	TwitterApi.getInstance(this).finishSSO();
        this.finish();
    }

}
