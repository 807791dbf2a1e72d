/*
 * Hosts the Yandex authorize page in a full-screen WebView dialog and reports the result through a
 * YandexAuthListener. login shows the dialog, whose first show builds the layout and installs
 * AuthorizationWebViewClient, then loads the URL after clearing cache, history and cookies. When a
 * finished page is on the redirect host, the token fields in its fragment are packed into JSON on
 * a background thread and handed to the listener on the UI thread. Back presses and SSL errors
 * close the dialog and report a cancel.
 */
package com.teltario.service.yandex.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class YandexAuthUtil {
	/**
	 * Set only when the SSL alert is answered with the positive button.
	 */
	private boolean bSslErrDialogShowed = false;
    private Uri loadUri;
    private Context mContext;
    private YandexAuthDialog mYandexAuthDialog;

    public YandexAuthUtil(Context context, Uri requestUri, YandexAuthListener ydAuthListener) {
		  loadUri = requestUri;
          mContext = context;
          // The dialog and its WebView are created once per YandexAuthUtil and reused by every
          // later login call.
          mYandexAuthDialog = new YandexAuthDialog(mContext, loadUri, ydAuthListener);
          bSslErrDialogShowed = false;
    }

    /**
     * show must come first. The dialog's onCreate, which creates the progress dialog and installs
     * the WebViewClient, runs on the first show, and a load started before it would not have the
     * redirect inspected.
     */
    public void login(String RequestUrl) {
          mYandexAuthDialog.show();
          mYandexAuthDialog.loadUrl(RequestUrl);
    }

    public void AucAuthDialogDismiss() {
          mYandexAuthDialog.dismiss();
    }

    private class YandexAuthDialog extends Dialog implements DialogInterface.OnDismissListener {
        private ProgressDialog  mProgressDialog;
        private WebView         mWebView;
        private YandexAuthListener mybAuthListener;
        private Uri mRequestUri;
        private boolean mGotToken = false;
        public YandexAuthDialog(Context context, Uri request, YandexAuthListener listener) {
	       super(context, android.R.style.Theme_Translucent_NoTitleBar);
            mWebView = new WebView(getContext());
            mRequestUri = request;
            mybAuthListener = listener;

	       this.setOnDismissListener(this);
        }

        /**
         * Wipes cache, history and cookies so the authorize page starts without any earlier
         * session.
         */
        public void loadUrl(String url) {
             mGotToken = false;

             mWebView.clearCache(true);
             mWebView.clearHistory();
             Util.clearCookies(YandexAuthUtil.this.mContext);
             mWebView.loadUrl(url);
        }

        /**
         * Releases the WebView along with the progress dialog whenever the dialog goes away,
         * whether through back, success or an SSL error.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
             mProgressDialog.dismiss();
             if (mWebView != null) {
                 mWebView.destroy();
             }
        }

        /**
         * Nests the WebView inside a LinearLayout inside a FrameLayout, all matching the parent,
         * and enables JavaScript for the authorize page.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);
             mProgressDialog = new ProgressDialog(getContext());
             mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
             mProgressDialog.setMessage(getContext().getResources().getString(R.string.loading));
		        mProgressDialog.setCanceledOnTouchOutside(false);
             FrameLayout wholeBox = new FrameLayout(getContext());
             LinearLayout linearLayout = new LinearLayout(getContext());
             mWebView.setWebViewClient(new AuthorizationWebViewClient());
             mWebView.getSettings().setJavaScriptEnabled(true);

             ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                         ViewGroup.LayoutParams.MATCH_PARENT);
             mWebView.setLayoutParams(params); 

		       mWebView.setVisibility(View.VISIBLE);
             linearLayout.addView(mWebView);
             linearLayout.setVisibility(View.VISIBLE);
             wholeBox.addView(linearLayout);
             wholeBox.setVisibility(View.VISIBLE);

             wholeBox.forceLayout();
             linearLayout.forceLayout();

             addContentView(wholeBox, new ViewGroup.LayoutParams(
			        ViewGroup.LayoutParams.MATCH_PARENT,
                   ViewGroup.LayoutParams.MATCH_PARENT));
        }

	/**
	 * The default handling closes the dialog; the listener then reports a cancel, which the
	 * activity ends with RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mybAuthListener.AucAuthCancel();
	}

	private class AuthorizationWebViewClient extends WebViewClient {

	       public AuthorizationWebViewClient() {

	       }

             /**
              * Every finished load hides the progress dialog, but only pages on the redirect host
              * are parsed for a token.
              */
             public void onPageFinished (WebView view, String url) {
        	   Log.i("Yandex", "onPageFinished=" + url);
		   if (mProgressDialog != null && mProgressDialog.isShowing()) {
		      mProgressDialog.dismiss();
		   }
		   String urlS = url.toString();
		   if (url.startsWith("https://oauth.yandex.com")) {
		       // the token values come back in the URL fragment
		       Bundle values = Util.decodeUrl(urlS.substring(urlS.indexOf('#') + 1));
                 new AsyncTask<Void, Void, String>() {
				
				// Returns null when the fragment has no access_token or the JSON cannot be built,
				// so a redirect without a token counts as an error.
				@Override
				protected String doInBackground(Void... params) {
		                    JSONObject json = new JSONObject(); 
                          String getInfo = null;
                          try {     
			        String token = values.getString("access_token", null);   
                          json.put("token", token);                      
			        json.put("token_type", values.getString("token_type", null));   
                          json.put("expireDate", values.getString("expires_in", null));  

				     if (token != null) {
                             getInfo = json.toString();
		           }
                       } catch (JSONException e) {
                          e.printStackTrace();
                       }
				      return getInfo;
				}
				
				// Runs on the UI thread. Only a non-null result reaches AucAuthComplete, after
				// which the dialog is dismissed.
				@Override
				protected void onPostExecute(String result) {
		               if (mybAuthListener != null) {
		                    if (result == null) {
                      mybAuthListener.AucAuthError(result);
                     } else {
                      mybAuthListener.AucAuthComplete(result);
					  dismiss();
                      }
		                 }
		                 }
		             }.execute();
		        } else {
		            super.onPageFinished(view, url);
		        }
             }

	     	@Override
	     	public void onReceivedError(WebView view, int errorCode, String description,
	     			String failingUrl) {
	     		super.onReceivedError(view, errorCode, description, failingUrl);
				
	     	}

	     	@Override
	     	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	     		return super.shouldOverrideUrlLoading(view, url);
	     	}

	     	/**
	     	 * Each page load, including redirects, shows the progress dialog until onPageFinished
	     	 * hides it.
	     	 */
	     	@Override
	     	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	     		super.onPageStarted(view, url, favicon);
				mProgressDialog.show();	
	     	}

             /**
              * Any certificate error stops the load, and the alert cannot be cancelled. Both
              * buttons cancel the handler, clear stored SSL choices, close the auth dialog and
              * report a cancel; the positive one also sets bSslErrDialogShowed.
              */
             @Override
             public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError err) {
                   new AlertDialog.Builder(
                   YandexAuthUtil.this.mContext, R.style.ASUSAccount_AlertDailogStyle)
                           .setCancelable(false)
                           .setTitle(R.string.ssl_err_msg_title)
                           .setMessage(R.string.ssl_err_msg_info)
                           .setPositiveButton(android.R.string.yes,
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       bSslErrDialogShowed = true;
                                       handler.cancel();
                                       view.clearSslPreferences();
                                       dismiss();
                                       mybAuthListener.AucAuthCancel();
                                   }
                               })
                               .setNegativeButton(android.R.string.no,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           handler.cancel();
                                           view.clearSslPreferences();
                                           dismiss();
                                           mybAuthListener.AucAuthCancel();
                                       }
                                   })
                           .create().show();
             }
        }
    }


}
