/*
 * Shows a full-screen translucent dialog whose WebView loads the given URI and reports the outcome
 * to an IntegrateDialogListener. A page finishing on a fixed login-form address reports success; a
 * load error on that address, either answer to the SSL error prompt, or cancelling the dialog
 * reports failure, and each of these also dismisses the dialog. Addresses are matched on scheme,
 * authority and path only, so query strings and fragments are ignored. setDialogListener must be
 * called before the dialog is shown, since every outcome path calls the listener without a null
 * check.
 */
package com.teltario.service.asuscloud.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltario.service.AccountAuthenticator.R;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class IntegrateAccountDialog extends Dialog implements DialogInterface.OnCancelListener {
    private Context mContext;

    private final Uri requestUri;
    private final Activity activity;

    private boolean bSslErrDialogShowed = false;
    IntegrateDialogListener resultListener = null;

    /**
     * The owner activity is kept so the SSL error handler can tell whether it may still show a
     * prompt.
     */
    public IntegrateAccountDialog(final Activity activity, final Uri requestUri) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setOwnerActivity(activity);
        this.activity = activity;
        this.requestUri = requestUri;
        this.bSslErrDialogShowed = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the user cancels the dialog, for example with Back, and reports failure.
        resultListener.intergrateResult(false);
        dismiss();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();

        setOnCancelListener(this);

        FrameLayout contentLayout = new FrameLayout(getContext());

        LinearLayout outterLayout = new LinearLayout(getContext());

        WebView webView = new WebView(getContext());
        webView.setWebViewClient(new AuthorizationWebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.loadUrl(requestUri.toString());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.VISIBLE);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The alert is shown natively and the JsResult is cancelled at once, so the page
                // script continues without waiting for OK.
                new AlertDialog.Builder(mContext).setMessage(message)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                result.cancel();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Cancelling a confirm answers false to the page's confirm() without showing any
                // prompt.
                result.cancel();
                return true;
            }
        });

        outterLayout.addView(webView);
        outterLayout.setVisibility(View.VISIBLE);
        contentLayout.addView(outterLayout);

        contentLayout.setVisibility(View.VISIBLE);
        contentLayout.forceLayout();
        outterLayout.forceLayout();
        addContentView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

    }

    /**
     * Compares scheme, authority and path in turn, returning the first non-zero String.compareTo
     * result. A query such as ?id=1 on the login-form address still compares equal, while a
     * different scheme or letter case does not.
     */
    private enum UriComparator implements Comparator<Uri> {
        INSTANCE;

        public int compare(Uri lhs, Uri rhs) {
            String[] lhsComparable = {
                    lhs.getScheme(), lhs.getAuthority(), lhs.getPath()
            };
            String[] rhsComparable = {
                    rhs.getScheme(), rhs.getAuthority(), rhs.getPath()
            };
            for (int i = 0; i < lhsComparable.length; ++i) {
                int cmp = lhsComparable[i].compareTo(rhsComparable[i]);
                if (cmp != 0) {
                    return cmp;
                }
            }
            return 0;
        }
    }

    private class AuthorizationWebViewClient extends WebViewClient {
        private final CookieSyncManager cookieSyncManager = CookieSyncManager
                .createInstance(getContext());
        private final CookieManager cookieManager = CookieManager.getInstance();
        private final Set<String> cookieKeys = new HashSet<String>();

        public AuthorizationWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Uri currentUri = Uri.parse(url);
            Uri successUri = Uri.parse("https://portal.vendor.example/loginform.aspx");
            boolean isSuccessUrl = (UriComparator.INSTANCE.compare(currentUri, successUri) == 0);

            if (!isSuccessUrl) {
                return;
            }

            resultListener.intergrateResult(true);
            dismiss();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            Uri failUri = Uri.parse("https://portal.vendor.example/loginform.aspx");
            boolean isLoginFormUrl = (UriComparator.INSTANCE.compare(Uri.parse(failingUrl),
                    failUri) == 0);

            if (!isLoginFormUrl) {
                return;
            }
            resultListener.intergrateResult(false);
            dismiss();
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                final SslError error) {
            if (activity == null || activity.isFinishing()) {
                handler.cancel();
                return ;
            }

            new AlertDialog.Builder(mContext, R.style.ASUSAccount_AlertDailogStyle)
                .setCancelable(false)
                .setTitle(R.string.ssl_err_msg_title)
                .setMessage(R.string.ssl_err_msg_info)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // untrusted certificate; stop loading and close the dialog
                                bSslErrDialogShowed = true;
                                handler.cancel();
                                // Clearing remembered SSL decisions makes a later certificate
                                // error on this WebView reach onReceivedSslError again.
                                view.clearSslPreferences();
                                resultListener.intergrateResult(false);
                                IntegrateAccountDialog.this.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // user declined; stop loading and close the dialog
                                        handler.cancel();
                                        view.clearSslPreferences();
                                        resultListener.intergrateResult(false);
                                        IntegrateAccountDialog.this.dismiss();
                                    }
                                }).create().show();
        }
    }

    /**
     * Must run before the dialog is shown, because onCancel and the web client call resultListener
     * directly.
     */
    public void setDialogListener(IntegrateDialogListener listener) {
        resultListener = listener;
    }
}
