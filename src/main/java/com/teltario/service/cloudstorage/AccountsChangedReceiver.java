/*
 * Turns an account-change broadcast, either the system LOGIN_ACCOUNTS_CHANGED_ACTION or the custom
 * gallery action, into a work item with job id 1 for CloudStorageAccountService in this package.
 * Any other action is only logged.
 */
package com.teltario.service.cloudstorage;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AccountsChangedReceiver extends BroadcastReceiver{
	private static final String TAG = "AccountsChangedReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		Log.d(TAG, "action = " + action);
		
		if(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action) || 
		   "asus.gallery.LOGIN_ACCOUNTS_CHANGED".equals(action)){
			
			Intent intentNew = new Intent("asus.intent.action.UPADTE_ACCOUNTS");
			intentNew.addCategory(Intent.CATEGORY_DEFAULT);
			intentNew.setClassName(context.getPackageName(), CloudStorageAccountService.class.getName());
			CloudStorageAccountService.enqueueWork(context, CloudStorageAccountService.class, 1, intentNew);
		}
	}
}
