/*
 * Reacts to account-change broadcasts by comparing the device's current accounts with what was
 * saved earlier, and queues a logout for each supported network whose account has gone.
 * syncAccounts runs the flow: Google accounts are compared by name against a saved set, while
 * Facebook and Twitter are compared by account type against the type set recorded on the previous
 * run. The new type set is then saved. Any queued operations, with the one Google account name to
 * remove, go to SocialNetworkAccountService as a single enqueued work Intent.
 */
package com.teltario.server.snm.receiver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.server.snm.SocialNetworkAccountService;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SNMReceiver extends BroadcastReceiver{
	private static final String TAG = SNMReceiver.class.getSimpleName();
	
	/**
	 * Set on each broadcast before syncAccounts runs, because every helper reads preferences,
	 * accounts or the package name through it.
	 */
	private Context mContext;
	/**
	 * Filled by the check methods in the order Google, Facebook, Twitter, then sent as it stands
	 * to the service.
	 */
	private ArrayList<AccountOperation> mOperations = new ArrayList<AccountOperation>();
	/**
	 * Holds the Google account name to log out, or empty when there is none; it is only rewritten
	 * when the Google source is supported.
	 */
	private String mToRemoveGoogleAccount = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			LogUtils.d(TAG, "Intent is null.");
			return;
		}
		Log.d(TAG, "onReceive: " + intent.getAction());

		mContext = context;
		String action = intent.getAction();
		// Sylelin login and logout broadcasts are only logged; they queue nothing.
		if (action.equals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION)) {
			syncAccounts();
		}
		else if (action.equalsIgnoreCase("com.sylelin.android.event.login")) {
			LogUtils.d(TAG, "doNothing in Gallery when SylelinLogin.");
		}
		else if (action.equalsIgnoreCase("com.sylelin.android.event.logout")) {
			LogUtils.d(TAG, "doNothing in Gallery when SylelinLogout.");
		}
	}

	/**
	 * The type record must be written after the Facebook and Twitter checks, since both read the
	 * previous set to spot a type that has disappeared.
	 */
	private synchronized void syncAccounts() {
		Account[] currentAccounts = AccountManager.get(mContext).getAccounts();
		// 128: Google source
		if (SocialNetworkSource.isSourceSupport(128)) {
			checkGoogleOperation(currentAccounts);
		} else {
			LogUtils.d(TAG, "Google network service unsupport.");
		}

		Set<String> currentTypeList = getCurrentAccountTypes(currentAccounts);
		Set<String> recordTypeList = SharedPrefUtils.ACCOUNT_LIST.getTypeList(mContext);
		LogUtils.d(TAG, "current type count : %d, record type count : %d", currentTypeList.size(), recordTypeList.size());
		
		// 1: Facebook source
		if (SocialNetworkSource.isSourceSupport(1)) {
			checkFBOperation(currentTypeList, recordTypeList);
		} else {
			LogUtils.d(TAG, "Facebook network service unsupport.");
		}

		// 16: Twitter source
		if (SocialNetworkSource.isSourceSupport(16)) {
			checkTwitterOperation(currentTypeList, recordTypeList);
		} else {
			LogUtils.d(TAG, "Twitter network service unsupport.");
		}

		SharedPrefUtils.ACCOUNT_LIST.recordTypeList(mContext, currentTypeList);
		
		// The service starts only when at least one logout was queued.
		if (mOperations.size() > 0) {
			startSNService();
		}
	}
	
	/**
	 * Keeps each account type once; for example, two Google accounts and one Twitter account give
	 * {com.google, com.twitter.android.auth.login}.
	 */
	private Set<String> getCurrentAccountTypes(Account[] currentAccounts) {
		Set<String> typeList = new HashSet<>();
		for (Account ac : currentAccounts) {
			if (!typeList.contains(ac.type)) {
				typeList.add(ac.type);
			}
		}
		return typeList;
	}
	
	/**
	 * A type that was recorded before but is missing now queues FB_LOGOUT; a Facebook account that
	 * has just appeared queues nothing.
	 */
	private void checkFBOperation(Set<String> currentTypeList, Set<String> recordTypeList) {
		final String FACEBOOK_ACCOUNT_TYPE = "com.facebook.auth.login";
		AccountOperation operation = AccountOperation.NONE;
		if (!currentTypeList.contains(FACEBOOK_ACCOUNT_TYPE)
				&& recordTypeList.contains(FACEBOOK_ACCOUNT_TYPE)) {
			operation = AccountOperation.FB_LOGOUT;
		}
		if (operation != AccountOperation.NONE) {
			LogUtils.d(TAG, "Add operation :" + operation.name());
			mOperations.add(operation);
		}
	}

	/**
	 * Uses the same rule as the Facebook check: only a Twitter type that was recorded before and
	 * is missing now queues TWITTER_LOGOUT.
	 */
	private void checkTwitterOperation(Set<String> currentTypeList, Set<String> recordTypeList) {
		final String TWITTER_ACCOUNT_TYPE = "com.twitter.android.auth.login";
		AccountOperation operation = AccountOperation.NONE;
		if (!currentTypeList.contains(TWITTER_ACCOUNT_TYPE)
				&& recordTypeList.contains(TWITTER_ACCOUNT_TYPE)) {
			operation = AccountOperation.TWITTER_LOGOUT;
		}
		if (operation != AccountOperation.NONE) {
			LogUtils.d(TAG, "Add operation :" + operation.name());
			mOperations.add(operation);
		}
	}

	/**
	 * Compares the device's Google account names with the names saved in the auth-data
	 * preferences, stores a saved name that is no longer present, and queues GOOGLE_LOGOUT for it.
	 */
	private void checkGoogleOperation(Account[] currentAccounts) {
		ArrayList<String> currentGoogleAccounts = new ArrayList<String>();

		for (Account account : currentAccounts) {
			if (account.type.equals("com.google")) {
				currentGoogleAccounts.add(account.name);
			}
		}

		SharedPreferences pref = mContext.getSharedPreferences("com.teltario.socialnetwork.pref.AUTH_DATA",
				Context.MODE_PRIVATE);
		String key = "com.google@account_name_list";
		// With no saved set the empty default is used, so no name can be found to remove.
		Set<String> authenticateGoogleAccounts = pref.getStringSet(key, new HashSet<String>());

		LogUtils.d(TAG, "Current Google accounts size: "
				+ currentGoogleAccounts.size() + " | authenticate Google accounts size: "
				+ authenticateGoogleAccounts.size());

		mToRemoveGoogleAccount = findNeedRemoveAccount(currentGoogleAccounts, authenticateGoogleAccounts);
		if (!TextUtils.isEmpty(mToRemoveGoogleAccount)) {
			mOperations.add(AccountOperation.GOOGLE_LOGOUT);
			// The account name itself is logged only when LogUtils.DEBUG is set.
			if (LogUtils.DEBUG) {
				LogUtils.d(TAG, "Neet to remove account:" + mToRemoveGoogleAccount);
			} else {
				LogUtils.d(TAG, "Neet to remove account");
			}
		} else {
			LogUtils.d(TAG, "No google account need to remove");
		}
	}
	
	/**
	 * Returns the first saved name, in the set's iteration order, that is not among the current
	 * names, or an empty string; for example, saved {a, b} with current [a] returns b, and only
	 * one name is reported per pass.
	 */
	private String findNeedRemoveAccount(ArrayList<String> currentGoogleAccounts, 
			Set<String> authenticateGoogleAccounts) {
		for (String authenticateAccount : authenticateGoogleAccounts) {
			boolean needRemove = true;
			for (String currentAccount : currentGoogleAccounts) {
				if (authenticateAccount.equals(currentAccount)) {
					needRemove = false;
					break;
				}
			}
			if (needRemove) {
				return authenticateAccount;
			}
		}
		return "";
	}
	
	/**
	 * Targets the service class inside this same package and hands the Intent to enqueueWork with
	 * 1 as the job id.
	 */
	private void startSNService() {
		Intent intent = new Intent();
		intent.setClassName(mContext.getPackageName(), SocialNetworkAccountService.class.getName());
		intent.putParcelableArrayListExtra("com.teltario.server.snm.KEY_OPERATIONS", mOperations);
		intent.putExtra("com.teltario.server.snm.KEY_REMOVE_ACCOUNT", mToRemoveGoogleAccount);
		intent.setAction("com.teltario.server.snm.ACTION_ACCOUNT_OPERATION");
		SocialNetworkAccountService.enqueueWork(mContext, SocialNetworkAccountService.class,
				1, intent);
	}
}
