/*
 * Records the outcome of an OAuth 1 login as it happens and reports it only when the activity is
 * destroyed. A SUCCESS passes the stored result bundle to processUserInfo. Every other state calls
 * the static listener's onLoginFail with a fixed code and the stored message. The state set last
 * before destruction is the one reported.
 */
package com.teltario.socialnetwork.ui;

import android.os.Bundle;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.oauth.OAuth1LoginActivity;
import com.teltario.socialnetwork.util.LogUtils;

public abstract class LoginCallbackActivity extends OAuth1LoginActivity {
    private static final String TAG = LoginCallbackActivity.class.getSimpleName();
    /**
     * Static, so one listener is shared by every instance and stays set until replaced; it must be
     * set before destruction for failures to be reported.
     */
    private static LoginListener mLoginListener = null;

    public enum LOGIN_STATE {
        NONE,
        SUCCESS,
        FAIL,
        PERMISSION_DENY,
        ACCOUNT_ERROR,
        CANCEL
    }

    private LOGIN_STATE mState = LOGIN_STATE.NONE;
    /**
     * Sent as the message in onLoginFail; stays empty if setLoginState is never called.
     */
    private String mErrorMSG = "";
    private Bundle mResult = null;

    @Override
    public void setLoginState(LOGIN_STATE state, String msg) {
        mState = state;
        mErrorMSG = msg;
    }

    @Override
    public void setLoginResult(Bundle result) {
        mResult = result;
    }

    public static void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    public LoginListener getLoginListener() {
        if (mLoginListener == null) {
            // Only logs; the null is still returned to the caller.
            LogUtils.d(TAG, "Login listener is null of social type : %d.", getSocialNetworkType());
        }
        return mLoginListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        handleState();
        super.onDestroy();
    }

    private void handleState() {
        switch (mState) {
        case SUCCESS:
            LogUtils.d(TAG, "MSG_SUCCESS");
            processUserInfo(mResult);
            break;
        case PERMISSION_DENY:
            LogUtils.d(TAG, "MSG_PERMISSION_DENY");
            callBackLoginFail(57601);
            break;
        case FAIL:
            LogUtils.d(TAG, "MSG_LOGIN_FAIL");
            callBackLoginFail(57603);
            break;
        case ACCOUNT_ERROR:
            LogUtils.d(TAG, "MSG_LOGIN_ACCOUNT_ERROR");
            callBackLoginFail(57605);
            break;
        case CANCEL:
            LogUtils.d(TAG, "MSG_LOGIN_CANCEL");
            callBackLoginFail(57602);
            break;
        // NONE means no outcome was ever set, and it is reported with the same code as CANCEL.
        case NONE:
            LogUtils.d(TAG, "MSG_LOGIN_NONE");
            callBackLoginFail(57602);
            break;
        }
    }

    private void callBackLoginFail(int error) {
        if (mLoginListener != null) {
            mLoginListener.onLoginFail(getSocialNetworkType(), error, mErrorMSG);
        } else {
            LogUtils.d(TAG, "Login listener is null.");
        }
    }
}
