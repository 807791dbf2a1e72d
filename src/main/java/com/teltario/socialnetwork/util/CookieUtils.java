package com.teltario.socialnetwork.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

/**
 * Clears the WebView cookies a login page left behind.
 */
public class CookieUtils {

    public static void clearAllCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Expires every cookie the WebView holds for the domain (or URL).
     */
    public static void clearCookiesForDomain(Context context, String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(domain);
        if (TextUtils.isEmpty(cookies)) {
            return;
        }
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.split("=");
            cookieManager.setCookie(domain, pair[0].trim() + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        }
    }
}
