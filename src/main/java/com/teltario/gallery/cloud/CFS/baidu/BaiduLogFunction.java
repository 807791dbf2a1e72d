package com.teltario.gallery.cloud.CFS.baidu;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.teltario.gallery.cloud.CFS.CFSFunctionProxy;
import com.teltario.gallery.cloud.LogFunction;

public class BaiduLogFunction extends LogFunction {

    /**
     * True only when CFSFunctionProxy reports a login for type 8.
     */
    public static boolean isLogined(Context context) {
        return CFSFunctionProxy.isLogin(8, context);
    }

    /**
     * The first account of the cloud's account type, or null when there is none.
     */
    public static String getAccountName(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.teltario.account.baidu");
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
