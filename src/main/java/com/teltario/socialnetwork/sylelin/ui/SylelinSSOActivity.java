/*
 * Runs a sign-in through SylelinAuthenticator and stores what comes back. onCreate starts
 * authorization only on a fresh start, not after a recreation, and fails at once if authorization
 * cannot start. On success, onActivityResult stores the token, secret, screen name and user id
 * under the account key, notifies the static listener and makes SylelinDispatcher reload its
 * sign-in. Every path ends in finish, and the dispatcher also reloads on failure.
 */
package com.teltario.socialnetwork.sylelin.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sylelin.sdk.SylelinAuthenticator;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.sylelin.SylelinDispatcher;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;

/**
 * Signs in through the official Sylelin app: hands it the app key and secret, and stores the
 * token, secret and user the app returns.
 */
public class SylelinSSOActivity extends Activity {

    private static final String TAG = "SylelinSSOActivity";
    private static final String APP_KEY = "YOUR_SYLELIN_APP_KEY";
    private static final String APP_SECRET = "YOUR_SYLELIN_APP_SECRET";

    /**
     * Static, so it outlives any one activity. Set it before starting the activity; it stays set
     * until it is replaced.
     */
    private static LoginListener mLoginListener;

    public static void setLoginListener(LoginListener loginListener) {
        mLoginListener = loginListener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request code 0 is the one SylelinAuthenticator starts the app with.
        if (savedInstanceState == null
                && !SylelinAuthenticator.authorize(this, APP_KEY, APP_SECRET)) {
            LogUtils.d(TAG, "Sylelin app can't sign in");
            finishWithFailure();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, a cancelled result or missing data is treated as failure.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            String token = data.getStringExtra("tk");
            String tokenSecret = data.getStringExtra("ts");
            String userName = data.getStringExtra("screen_name");
            // A missing user_id extra gives 0, which is stored as the string "0".
            String userId = String.valueOf(data.getLongExtra("user_id", 0));
            SharedPrefUtils.AUTH_DATA.storeAuthData(this, "com.teltario.zenui.account.sylelin",
                    token, tokenSecret, userName, userId, null);
            if (mLoginListener != null) {
                mLoginListener.onLoginSuccess(2, "ACCOUNT_SINGLE");
            }
            // Credentials are stored first, then the dispatcher's sign-in is restored.
            SylelinDispatcher.getInstance(this).restoreSignin();
            finish();
        } else {
            finishWithFailure();
        }
    }

    private void finishWithFailure() {
        if (mLoginListener != null) {
            // Every failure path reports this same code with an empty message.
            mLoginListener.onLoginFail(2, 57603, "");
        }
        SylelinDispatcher.getInstance(this).restoreSignin();
        finish();
    }
}
