/*
 * Runs as a JobIntentService that rebuilds the stored account list when it receives the
 * update-accounts action. It first cancels running tasks through CloudFactory for the login
 * account, then reads every account the AccountManager reports. Each account becomes an
 * AccountModel, and one with cloud type 5 also yields a second entry of type 6 with the same user
 * id and name. The whole list goes to DataProviderHelper.updateAccounts in a single call.
 */
package com.teltario.service.cloudstorage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;
import com.teltario.service.cloudstorage.dumgr.CloudFactory;

import java.util.ArrayList;
import java.util.List;

public class CloudStorageAccountService extends JobIntentService{
    private void updateAccount() {
    	Log.d(TAG, "updateAccount");
        AccountManager mAccountManager = AccountManager.get(this);
        final Account availableAccounts[] = mAccountManager.getAccounts();
        List<AccountModel> accounts = new ArrayList<AccountModel>();
        // If the array is null, the list stays empty and that empty list is still passed on to
        // updateAccounts.
        if (availableAccounts != null) {
            for (Account account : availableAccounts) {
            	AccountModel accountModel = DataProviderUtils.buildAccountModelFromAccount(account);
            	accounts.add(accountModel);

                // An account of cloud type 5 also gets a companion entry of cloud type 6
                if(accountModel.CloudType==5){
                    AccountModel extSdModel = new AccountModel();
                    extSdModel.UserId=accountModel.UserId;
                    extSdModel.AccountName=accountModel.AccountName;
                    extSdModel.CloudType=6;
                    accounts.add(extSdModel);
                }
            }
        }
        
        // Write failures, including running out of memory, are only printed, and the rebuilt list
        // is not retried.
        try {
	        DataProviderHelper.updateAccounts(getContentResolver(), accounts);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e){
		    e.printStackTrace();
        }
    }

	@Override
	protected void onHandleWork(Intent intent) {
    	Log.d(TAG, "onHandleWork");
    	if (intent != null){
    		// Any other action is ignored. Tasks are cancelled before the list is rebuilt, and an
    		// exception from either step is logged and ends the work.
    		if (ACTION_UPDATE_ACCOUNT.equals(intent.getAction())){
                try {
					CloudFactory.cancelAllTaskByloginAccount(this);
		    		updateAccount();
                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e));
                }
    		}
    	}
	}

	private static final String ACTION_UPDATE_ACCOUNT = "asus.intent.action.UPADTE_ACCOUNTS";
	private static final String TAG = CloudStorageAccountService.class.getSimpleName();
}
