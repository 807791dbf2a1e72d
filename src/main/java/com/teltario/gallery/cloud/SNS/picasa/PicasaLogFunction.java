/*
 * Answers sign-in questions for source 2 through SNSFunctionProxy; unlike the other two sources,
 * the login check takes an account name from the caller.
 */
package com.teltario.gallery.cloud.SNS.picasa;

import android.content.Context;

import com.teltario.gallery.cloud.LogFunction;
import com.teltario.gallery.cloud.SNS.SNSFunctionProxy;

public class PicasaLogFunction extends LogFunction {

    public static boolean isLogined(String accountName, Context context) {
        return SNSFunctionProxy.isLogin(2, accountName, context);
    }

    public static String[] getUserName(Context context) {
        return SNSFunctionProxy.getUserName(2, context);
    }
}
