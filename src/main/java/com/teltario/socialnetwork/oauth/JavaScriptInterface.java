/*
 * Abstract bridge object that the login activity registers with its WebView; page scripts can call
 * its single method with a string.
 */
package com.teltario.socialnetwork.oauth;

import android.webkit.JavascriptInterface;

abstract public class JavaScriptInterface {
    public JavaScriptInterface() {
        super();
    }

    @JavascriptInterface
    abstract public void showHTML(String html);
}
