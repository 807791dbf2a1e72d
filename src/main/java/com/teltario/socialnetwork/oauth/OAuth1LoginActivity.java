/*
 * Runs an OAuth 1 login in a WebView shown inside a dialog and reports the outcome through
 * abstract hooks. onCreate reads the provider URLs, API and script bridge from the OAuthInit
 * getters, builds the web dialog and progress spinner, and starts a GetOAuthUrlTask.
 * onSuccessRequestUrl loads the returned AUTH_URL, the OAuthWebClient callbacks show or hide the
 * dialog as pages load, and onOAuthCallback passes the redirect URL to a GetAccessTokenTask whose
 * success stores the result and finishes. The web dialog and spinner alternate, since dismissing
 * the dialog shows the spinner. Cancel, failure, success and leaving the screen all reach
 * setLoginState before finish().
 */
package com.teltario.socialnetwork.oauth;

import android.accounts.AccountAuthenticatorActivity;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.oauth.task.GetAccessTokenTask;
import com.teltario.socialnetwork.oauth.task.GetOAuthUrlTask;
import com.teltario.socialnetwork.ui.LoginCallbackActivity;
import com.teltario.socialnetwork.util.AppUtils;
import com.teltario.socialnetwork.util.LogUtils;

public abstract class OAuth1LoginActivity extends AccountAuthenticatorActivity implements
        OAuthInit, OAuthListener, OAuthWebClient.OAuthWebClientListener {

    private final static String TAG = OAuth1LoginActivity.class.getSimpleName();

    /**
     * Created along with the activity, so posted dialog runnables run on the activity's main
     * thread.
     */
    private Handler mHandler = new Handler();
    /**
     * True only between onResume and onPause; web and task callbacks that arrive while paused
     * leave the UI alone.
     */
    private boolean mIsOnResume = false;

    private GetOAuthUrlTask mGetRequestTokenTask = null;
    private GetAccessTokenTask mGetAccessTokenTask = null;// 取得 Access token 的 Task

    private WebView mWebView; // Auth 用的 WebView
    private Dialog mWebViewDialog; // 承載 WebView 的 Dialog
    private RelativeLayout mWebViewContainer; // 承載 WebView 的 Container

    private ProgressDialog mProgress; // 讀取時的進度圈圈
    private JavaScriptInterface mJavaScriptInterface;
    private OAuthWebClient mOAuthWebClient;
    private OAuthAPI mOAuthAPI;// OAuth API Instance

    /**
     * Copied once from the OAuthInit getters in onCreate and handed to OAuthWebClient, so they
     * must be set before initWebViewDialog runs.
     */
    private String TOKEN_URL = "";
    private String FILTER_URL = "";
    private String HIDE_URL = "";
    private String CANCEL_URL = "";
    /**
     * While true, any pause counts as the user leaving and cancels the login; finishLogin clears
     * it so its own finish() is not reported as a cancel.
     */
    private boolean mIsPauseFinish = true;

    /**
     * Last authorization URL loaded, kept so onRestartOAuthUrl can reload it; empty until
     * onSuccessRequestUrl runs.
     */
    private String mRequestUrl = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_background);
        // These getters and getOAuthAPI must run before initWebViewDialog and getRequestToken,
        // which use their results.
        TOKEN_URL = getTokenUrl();
        FILTER_URL = getFilterUrl();
        HIDE_URL = getHideUrl();
        CANCEL_URL = getCancelUrl();
        mOAuthAPI = getOAuthAPI();
        mJavaScriptInterface = getJavaScriptInterface();
        initWebViewDialog();
        // The spinner is shown at once and stays up while the request URL is fetched.
        initProgressDialog();
        getRequestToken();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsOnResume = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsOnResume = false;
        mOAuthWebClient.removeCallback();
        // Running tasks are cancelled and dropped so their results do not reach a paused activity.
        if (mGetRequestTokenTask != null && !mGetRequestTokenTask.isCancelled()) {
            mGetRequestTokenTask.cancel(true);
            mGetRequestTokenTask = null;
        }
        if (mGetAccessTokenTask != null && !mGetAccessTokenTask.isCancelled()) {
            mGetAccessTokenTask.cancel(true);
            mGetAccessTokenTask = null;
        }
        mWebView.stopLoading();
        // Example: the user switches apps mid-login, so the state becomes CANCEL and the activity
        // finishes; after finishLogin the flag is false and this branch is skipped.
        if (mIsPauseFinish) {
            setLoginState(LoginCallbackActivity.LOGIN_STATE.CANCEL, "");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Showing dialogs are dismissed before super.onDestroy so their windows are not leaked.
        if (mWebViewDialog != null) {
            if (mWebViewDialog.isShowing()) {
                mWebViewDialog.dismiss();
            }
            mWebViewDialog = null;
        }
        if (mProgress != null && mProgress.isShowing()) {
            LogUtils.d(TAG, "onDestroy() ");
            mProgress.dismiss();
            mProgress = null;
        }
        if (mWebViewContainer != null) {
            mWebViewContainer.removeAllViews();
            mWebViewContainer = null;
        }
        if (mWebView != null) {
            mWebView.clearHistory();
            // NOTE: clears RAM cache, if you pass true, it will also clear the
            // disk cache.
            mWebView.clearCache(true);
            // freeMemory runs only below KitKat, and destroy is skipped on KitKat itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                mWebView.freeMemory();
            }
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                mWebView.destroy();
            }
            mWebView = null;
        }
        if (mOAuthAPI != null) {
            mOAuthAPI.clearCookies();
            mOAuthAPI = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onWebStartLoading() {
        LogUtils.d(TAG, "onWebStartLoading()");
        // Ignored while paused; otherwise hiding the dialog fires its dismiss listener, which
        // shows the spinner while the page loads.
        if (!mIsOnResume)
            return;

        mWebViewDialog.dismiss();
    }

    @Override
    public void onWebFinishLoading(String url) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "onWebFinishLoading url:%s TOKEN_URL:%s", url, TOKEN_URL);
        } else {
            LogUtils.d(TAG, "onWebFinishLoading url");
        }

        // Shows the dialog only when resumed and currently hidden, and only for pages that are
        // neither the token callback nor the hide page. Example: a URL that merely contains
        // TOKEN_URL as a substring stays hidden, while HIDE_URL must match exactly.
        if (mIsOnResume && !mWebViewDialog.isShowing()) {
            if (!url.contains(TOKEN_URL) && !url.equals(HIDE_URL)) {
                mWebView.setVisibility(View.VISIBLE);
                mWebViewDialog.show();
            }
        }
    }

    @Override
    public void onOAuthCallback(String url) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "onOAuthCallback url:%s", url);
        } else {
            LogUtils.d(TAG, "onOAuthCallback");
        }

        // Hides the web dialog first; the dismiss listener puts the spinner up while
        // GetAccessTokenTask runs.
        mHandler.post(new ControlWebDialog(false));
        getAccessToken(url);
    }

    @Override
    public void onOAuthCancel() {
        LogUtils.d(TAG, "onOAuthCancel");
        finishLogin(LoginCallbackActivity.LOGIN_STATE.CANCEL, "");
    }

    @Override
    public void onRestartOAuthUrl() {
        LogUtils.d(TAG, "onRestartOAuthUrl()");
        // Reloads the saved authorization URL rather than fetching a new one; reStartLogin is the
        // path that requests a fresh one.
        if (mIsOnResume) {
            LogUtils.d(TAG, "Reload OAuth url:" + mRequestUrl);
            mWebView.loadUrl(mRequestUrl);
        }
    }

    @Override
    public void onHideViewURL() {
        LogUtils.d(TAG, "Hide web view.");
       mHandler.post(new ControlWebDialog(false));
    }

    private void getRequestToken() {
        LogUtils.d(TAG, "getRequestToken()");
        mGetRequestTokenTask = new GetOAuthUrlTask(this, mOAuthAPI);
        mGetRequestTokenTask.execute();
    }

    public void getAccessToken(String url) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "getAccessToken by url = " + url);
        } else {
            LogUtils.d(TAG, "getAccessToken by url");
        }
        mGetAccessTokenTask = new GetAccessTokenTask(this, mOAuthAPI);
        Uri uri = Uri.parse(url);
        // Start task for get access token
        mGetAccessTokenTask.execute(uri);
    }

    public void onSuccessRequestUrl(Bundle result) {
        LogUtils.d(TAG, "onSuccessRequest(Bundle result)");
        // A result that arrives while paused is dropped.
        if (mIsOnResume) {
            // The task result must carry the authorization URL under the AUTH_URL key.
            String redirect_url = result.getString("AUTH_URL");

            if (LogUtils.DEBUG) {
                LogUtils.d(TAG, "WebView load url:" + redirect_url);
            } else {
                LogUtils.d(TAG, "WebView load url.");
            }

            mRequestUrl = redirect_url;
            mWebView.loadUrl(redirect_url);
        }
    }

    public void onSuccessGetAccessToken(Bundle result) {
        LogUtils.d(TAG, "onSuccessGetAccessToken(Bundle result)");
        // The subclass stores the token bundle before the SUCCESS state is set and the activity
        // finishes.
        setLoginResult(result);
        finishLogin(LoginCallbackActivity.LOGIN_STATE.SUCCESS, "");
    }

    public void onFail(String msg) {
        // Posts the error dialog, titled with the account label and showing the login_fail text;
        // dismissing it finishes with FAIL.
        mHandler.post(new ErrorMSGDialog(getResources().getString(R.string.login_fail)));
    }

    /**
     * Initial progress dialog.
     */
    private void initProgressDialog() {
        mProgress = new ProgressDialog(this, R.style.Theme_Dialog_TransparentNoAnimation);
        mProgress.setMessage(getString(R.string.action_loading));
        // Clearing the dim flag keeps the background from darkening behind the spinner.
        mProgress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mProgress.setCanceledOnTouchOutside(false);
        // Back cancels the whole login as CANCEL; touches outside the spinner do nothing.
        mProgress.setCancelable(true);
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                LogUtils.d(TAG, "ProgressDialog cancel.");
                finishLogin(LoginCallbackActivity.LOGIN_STATE.CANCEL, "Progress cancel.");
            }
        });
        mProgress.show();
    }

    /**
     * Initial WebView dialog.
     */
    @SuppressLint({"SetJavaScriptEnabled", "InlinedApi"})
    private void initWebViewDialog() {
        mWebViewDialog = new Dialog(this, R.style.Theme_Dialog_TransparentNoAnimation);
        mWebViewDialog.setContentView(R.layout.auth_webview);
        mWebViewDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mWebViewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mWebViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LogUtils.d(TAG, "WebViewDialog dismiss.");
                // Skipped while finishing so the spinner does not reappear on a closing activity.
                if (!isFinishing()) {
                    mProgress.show();
                }
            }
        });

        // Back on the web dialog ends the login as CANCEL rather than just hiding the page.
        mWebViewDialog.setCancelable(true);
        mWebViewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                LogUtils.d(TAG, "WebViewDialog cancel.");
                finishLogin(LoginCallbackActivity.LOGIN_STATE.CANCEL, "Web view cancel.");
            }
        });


        // Uses the URL fields set in onCreate; the activity itself receives the client's
        // callbacks.
        mOAuthWebClient = new OAuthWebClient(this, TOKEN_URL, FILTER_URL,
                HIDE_URL, CANCEL_URL);
        mWebViewContainer = (RelativeLayout) mWebViewDialog.findViewById(R.id.webview_container);
        mWebView = (WebView) mWebViewDialog.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        if (mJavaScriptInterface != null) {
            LogUtils.d(TAG, "mJavaScriptInterface != null");
            // Page scripts reach the bridge as the global HTMLOUT object.
            mWebView.addJavascriptInterface(mJavaScriptInterface, "HTMLOUT");
        } else {
            LogUtils.d(TAG, "mJavaScriptInterface == null");
        }

        mWebView.setWebViewClient(mOAuthWebClient);

        // Renders the WebView in software rather than with hardware acceleration.
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        String originalUA = mWebView.getSettings().getUserAgentString();
        LogUtils.d(TAG, "Default useer agent : " + originalUA);
        // Appends " Mobile" only when it is missing, so the token is never doubled; setUserAgent
        // can later replace the whole string.
        if (originalUA.contains("Mobile") == false) {
            mWebView.getSettings().setUserAgentString(originalUA + " Mobile");
        }
    }

    protected void setUserAgent(String userAgent) {
        LogUtils.d(TAG, "Set UA:" + userAgent);
        mWebView.getSettings().setUserAgentString(userAgent);
    }

    protected void reStartLogin() {
        LogUtils.d(TAG, "Restart login process.");
        // Dismissing the dialog brings the spinner back while a new request URL is fetched.
        mWebViewDialog.dismiss();
        getRequestToken();
    }

    /**
     * Finish login
     */
    private void finishLogin(LoginCallbackActivity.LOGIN_STATE state, String error) {
        // Must be cleared before finish(), whose onPause would otherwise report CANCEL over the
        // state set here.
        mIsPauseFinish = false;
        setLoginState(state, error);
        finish();
    }

    public abstract int getSocialNetworkType();

    @Override
    public int getType() {
        // Delegates to the subclass's network type.
        return getSocialNetworkType();
    }

    public abstract void processUserInfo(Bundle userData);

    public abstract void setLoginResult(Bundle result);

    public abstract void setLoginState(LoginCallbackActivity.LOGIN_STATE state, String error);

    /*    ********SSL ERROR DIALOG**********   */
    private class WarringMSGDialog implements Runnable {
        String warningTitle;
        String warningMSG;
        SslErrorHandler sslHandler;

        public WarringMSGDialog(String warningTitle, String warningMSG, SslErrorHandler sslHandler) {
            this.warningTitle = warningTitle;
            this.warningMSG = warningMSG;
            this.sslHandler = sslHandler;
        }

        @Override
        public void run() {
            // Each way out (back, OK or Cancel) cancels the SslErrorHandler so the page does not
            // proceed, then finishes with FAIL and the warning text.
            AlertDialog.Builder builder = new AlertDialog.Builder(OAuth1LoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            AlertDialog dialog = builder
                    .setTitle(warningTitle)
                    .setMessage(warningMSG)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            sslHandler.cancel();
                            finishLogin(LoginCallbackActivity.LOGIN_STATE.FAIL,warningMSG);
                        }
                    })
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    sslHandler.cancel();

                                    finishLogin(LoginCallbackActivity.LOGIN_STATE.FAIL,warningMSG);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    sslHandler.cancel();


                                    finishLogin(LoginCallbackActivity.LOGIN_STATE.FAIL,warningMSG);
                                }
                            })
                    .create();
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.show();
        }
    }

    /**
     * Posted through mHandler so the dialog is built on the activity's thread; the handler is kept
     * so the load can be cancelled from the dialog.
     */
    public void showWarningDialog(SslErrorHandler handler) {
        mHandler.post(new WarringMSGDialog(getResources().getString(R.string.dialog_title_ssl_error),
                getResources().getString(R.string.dialog_msg_ssl_error), handler));
    }

    /*    ********ERROR DIALOG**********   */
    private class ErrorMSGDialog implements Runnable {
        String errorMSG;

        public ErrorMSGDialog(String errorMSG) {
            this.errorMSG = errorMSG;
        }

        @Override
        public void run() {

            // Dismissing by back or OK reports FAIL with errorMSG, the text onFail passed in.
            AlertDialog.Builder builder = new AlertDialog.Builder(OAuth1LoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            AlertDialog dialog = builder
                    .setMessage(errorMSG)
                    .setTitle(AppUtils.getAccountLabel(
                            OAuth1LoginActivity.this, getSocialNetworkType()))
                    .setMessage(R.string.login_again_later)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishLogin(LoginCallbackActivity.LOGIN_STATE.FAIL,errorMSG);
                        }
                    })
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finishLogin(LoginCallbackActivity.LOGIN_STATE.FAIL,errorMSG);
                                }
                            })
                    .create();
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.show();
        }
    }


    /**
     * Hides or shows the web dialog on the handler's thread; hiding also makes the WebView
     * invisible and, through the dismiss listener, shows the spinner.
     */
    private class ControlWebDialog implements Runnable {
        boolean enable = false;

        public ControlWebDialog(boolean enable) {
            this.enable = enable;
        }

        public void run() {
            if (enable == false) {
                mWebView.setVisibility(View.INVISIBLE);
                mWebViewDialog.dismiss();
            } else {
                LogUtils.d(TAG, "Turn on web dialog.");
                mWebView.setVisibility(View.VISIBLE);
                mWebViewDialog.show();
            }
        }
    }

}
