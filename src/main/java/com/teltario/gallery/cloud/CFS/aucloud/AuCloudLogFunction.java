/*
 * Reports whether the cloud account is logged in and gives the name of its first registered
 * account.
 */
package com.teltario.gallery.cloud.CFS.aucloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.teltario.gallery.cloud.CFS.CFSFunctionProxy;
import com.teltario.gallery.cloud.LogFunction;

public class AuCloudLogFunction extends LogFunction {

	public static boolean isLogined(Context context) {
		if (CFSFunctionProxy.isLogin(9, context)){
			return true;
		} else {
			return false;
		}
	}
	
	public static String getAccountName(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(
                "com.teltario.account.aucloud");
		// With several accounts of this type only the first is used; with none, the result is
		// null.
		Account account = accounts.length > 0 ? accounts[0] : null;
        if (account != null) {
        	return account.name;
        }
        return null;
	}
}
