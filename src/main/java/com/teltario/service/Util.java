package com.teltario.service;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.net.URLDecoder;

/**
 * Small helpers of the sign-in web views.
 */
public class Util {

    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * "a=1&b=2" as a Bundle of strings.
     */
    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            for (String parameter : s.split("&")) {
                String[] v = parameter.split("=", 2);
                try {
                    if (v.length == 2) {
                        params.putString(URLDecoder.decode(v[0], "UTF-8"), URLDecoder.decode(v[1], "UTF-8"));
                    }
                } catch (Exception e) {
                    // a broken pair is left out
                }
            }
        }
        return params;
    }
}
