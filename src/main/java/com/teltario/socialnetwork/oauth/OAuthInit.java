/*
 * Per-provider settings the login activity reads once in onCreate.
 */
package com.teltario.socialnetwork.oauth;

public interface OAuthInit {
	String getTokenUrl();
	String getFilterUrl();
	String getHideUrl();
	String getCancelUrl();
	JavaScriptInterface getJavaScriptInterface();
	OAuthAPI getOAuthAPI();
}
