/*
 * Drives an OAuth sign-in inside an Android WebView by watching its navigation callbacks and
 * reporting them to an OAuthWebClientListener. shouldOverrideUrlLoading sorts each requested URL
 * in a fixed order: the cancel URL, a login-failure case for listeners whose getType returns 6,
 * the first URL containing the token URL (handed to onOAuthCallback), and everything else, which
 * the client loads itself. The page-start, page-finish and override callbacks share
 * mLoadingFinished and mRedirect so that onWebFinishLoading fires once per completed navigation
 * rather than once for each hop of a redirect chain. After removeCallback detaches the listener,
 * the callbacks stop notifying and leave loading to the WebView.
 */
package com.teltario.socialnetwork.oauth;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltario.socialnetwork.util.LogUtils;

public class OAuthWebClient extends WebViewClient {

    private static final String TAG = OAuthWebClient.class.getSimpleName();

    /**
     * Matched by substring in shouldOverrideUrlLoading, so it must be non-null whenever that check
     * runs, since String.contains throws on a null argument.
     */
    private final String TOKEN_URL;
    private final String FILTER_URL;
    /**
     * Compared for exact equality in onPageStarted; when non-empty it also turns on the HTML dump
     * in onPageFinished.
     */
    private final String HIDE_URL;
    /**
     * Compared with equals against the requested URL, so a null value never matches and cancel is
     * never reported.
     */
    private final String CANCEL_URL;

    /**
     * True only when the last page finished with no redirect pending; set false by every override
     * and every page start.
     */
    private boolean mLoadingFinished = true;
    /**
     * Set when a new navigation is requested before the current page finished, so the next
     * onPageFinished is treated as an intermediate hop and not reported.
     */
    private boolean mRedirect = false;
    /**
     * One-shot guard: cleared on the first URL containing TOKEN_URL, so onOAuthCallback is
     * delivered at most once per client.
     */
    private boolean mNoContainToken = true;
    private boolean mSSLProcced = false;

    private OAuthWebClientListener mWebClientListener;

    public OAuthWebClient(OAuthWebClientListener listener, String tokenUrl, String filterUrl, String hideUrl, String cancelUrl) {
        super();
        mWebClientListener = listener;
        TOKEN_URL = tokenUrl;
        FILTER_URL = filterUrl;
        HIDE_URL = hideUrl;
        CANCEL_URL = cancelUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // URL values are logged only when LogUtils.DEBUG is set; otherwise only the callback name
        // is logged.
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "== shouldOverrideUrlLoading url:%s /n TOKEN_URL:%s /n HIDE_URL:%s /n CANCEL_URL:%s",
                    url, TOKEN_URL, HIDE_URL, CANCEL_URL);
        } else {
            LogUtils.d(TAG, "== shouldOverrideUrlLoading");
        }

        // A request arriving while a page is still loading counts as a redirect, e.g. page A
        // starts, then A redirects to B before onPageFinished(A) arrives.
        if (!mLoadingFinished) {
            mRedirect = true;
        }
        mLoadingFinished = false;

        // With no listener, returning false lets the WebView load the URL itself.
        if (mWebClientListener == null) {
            return false;
        }

        // 1. Cancel
        if (url.equals(CANCEL_URL)) {
            mWebClientListener.onOAuthCancel();
            // Returning false still lets the WebView load the cancel URL after the listener has
            // been told.
            return false;
        }

        // 2. Login fail (Flickr)
        int type = mWebClientListener.getType();
        // The cast below requires any listener whose getType returns 6 to implement
        // FlickrOAuthWebClientListener, or a ClassCastException follows; only the two listed
        // home-page URLs trigger this branch.
        if (type == 6 &&
                (url.equals("https://m.flickr.com/") || url.equals("https://www.flickr.com/"))) {
            FlickrOAuthWebClientListener listener = (FlickrOAuthWebClientListener) mWebClientListener;
            boolean isRetry = listener.onLoginFail();
            if (isRetry) {
                listener.onRestartOAuthUrl();
            }
            // On retry the method returns false, so the WebView still loads the home page; without
            // retry it returns true and that navigation is dropped.
            return !isRetry;
        }

        // 3. Call back
        if (mNoContainToken && url.contains(TOKEN_URL)) {
            mNoContainToken = false;
            mWebClientListener.onOAuthCallback(url);
            LogUtils.d(TAG, "if(url.equals(TOKEN_URL))");
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            // Loading the URL in this same view and returning true keeps the navigation under this
            // client, and the new load passes through onPageStarted and onPageFinished again.
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "== onPageStarted : url=%s, HIDE_URL=%s", url, HIDE_URL);
        } else {
            LogUtils.d(TAG, "== onPageStarted");
        }
        // Covers loads that start without passing through shouldOverrideUrlLoading, so they also
        // count as unfinished.
        mLoadingFinished = false;

        if (mWebClientListener == null) {
            super.onPageStarted(view, url, favicon);
            return;
        }

        mWebClientListener.onWebStartLoading();

        // try to hide top frame
        final int type = mWebClientListener.getType();
        // Fires only when getType returns 1, HIDE_URL is non-empty and the page URL equals it
        // exactly; a URL with an extra query string does not match.
        if (type == 1
            && !TextUtils.isEmpty(HIDE_URL)
            && url.equals(HIDE_URL)) {
            mWebClientListener.onHideViewURL();
            LogUtils.d(TAG, "To hide web view.");
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "== onPageFinished url: %s", url);
        } else {
            LogUtils.d(TAG, "== onPageFinished url");
        }

        // A pending redirect keeps mLoadingFinished false so this intermediate finish is not
        // reported.
        if (!mRedirect) {
            mLoadingFinished = true;
        }

        if (mWebClientListener == null) {
            super.onPageFinished(view, url);
            return;
        }

        // Trace for A redirecting to B: onPageFinished(A) sees mRedirect true, skips the listener
        // and clears the flag; onPageFinished(B) then sees no redirect, sets mLoadingFinished and
        // reports B.
        if (mLoadingFinished && !mRedirect && mWebClientListener != null) {
            // hand the page's HTML to the javascript interface
            if (!TextUtils.isEmpty(HIDE_URL) &&
                    url != null && !url.startsWith("javascript:")) {
                view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
            mWebClientListener.onWebFinishLoading(url);
         } else {
            // Clears the flag so the finish of the redirect's target is reported.
            mRedirect = false;
         }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogUtils.d(TAG, "== onReceivedError" + " error code:" + errorCode + " | description:" + description);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * After this call, shouldOverrideUrlLoading returns false and the page and SSL callbacks only
     * call their base versions.
     */
    public void removeCallback() {
        mWebClientListener = null;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        LogUtils.d(TAG, "== onReceivedSslError" + " error code:" + error.getPrimaryError());
        if (mWebClientListener == null) {
            super.onReceivedSslError(view, handler, error);
            return;
        }
        // The listener receives the handler and owns the decision; the load stays paused until
        // proceed or cancel is called on it.
        mWebClientListener.showWarningDialog(handler);
    }

    public void setSSLProcced() {
        mSSLProcced = true;
    }

    /**
     * Callbacks from this client to the screen hosting the WebView; every method runs on the
     * WebView's callback thread.
     */
    public interface OAuthWebClientListener {

        /**
         * The method will be called if user login fail or never login
         */
        void onRestartOAuthUrl();

        /**
         * Get the callback in specific page url
         *
         * @param url call back
         */
        void onOAuthCallback(String url);

        /**
         * The method will be called before web loading
         */
        void onWebStartLoading();

        /**
         * The method will be called when web loading is finished
         */
        void onWebFinishLoading(String url);

        /**
         * Get the current Social Type
         *
         * @return the social network type
         */
        int getType();

        /**
         * Call for hiding specific url view
         */
        void onHideViewURL();

        /**
         * User cancel oauth view
         */
        void onOAuthCancel();

        /**
         * Called for every SSL error while a listener is attached; the implementation must call
         * proceed or cancel on the handler.
         */
        void showWarningDialog(SslErrorHandler handler);
    }

    /**
     * Required of any listener whose getType returns 6, because shouldOverrideUrlLoading casts to
     * this type in that case.
     */
    public interface FlickrOAuthWebClientListener extends OAuthWebClientListener{
        /**
         * the method will be called when user cannot login
         * @return true if need to retry login otherwise false
         */
        boolean onLoginFail();
    }
}
