/*
 * Answers sign-in questions for source 5 through SNSFunctionProxy; the login check passes no
 * account name, so it asks about the source as a whole.
 */
package com.teltario.gallery.cloud.SNS.flickr;

import android.content.Context;

import com.teltario.gallery.cloud.LogFunction;
import com.teltario.gallery.cloud.SNS.SNSFunctionProxy;

public class FlickrLogFunction extends LogFunction {

    public static boolean isLogined(Context context) {
        return SNSFunctionProxy.isLogin(5, null, context);
    }

    public static String[] getUserName(Context context) {
        return SNSFunctionProxy.getUserName(5, context);
    }
}
