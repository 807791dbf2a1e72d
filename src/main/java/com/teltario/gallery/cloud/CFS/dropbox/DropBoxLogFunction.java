package com.teltario.gallery.cloud.CFS.dropbox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.teltario.gallery.cloud.CFS.CFSFunctionProxy;
import com.teltario.gallery.cloud.LogFunction;

public class DropBoxLogFunction extends LogFunction {

    /**
     * True only when CFSFunctionProxy reports a login for type 3.
     */
    public static boolean isLogined(Context context) {
        return CFSFunctionProxy.isLogin(3, context);
    }

    /**
     * The first account of the cloud's account type, or null when there is none.
     */
    public static String getAccountName(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.teltario.account.dropbox");
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
